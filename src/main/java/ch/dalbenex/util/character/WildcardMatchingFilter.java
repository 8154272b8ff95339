package ch.dalbenex.util.character;

import ch.dalbenex.util.filter.IFilter;

import java.util.regex.Pattern;

/**
 * This filter transforms wildcard strings (e.g. simple expression searches) into regex {@link Pattern regex patterns} and
 * matches it against a string.
 */
public class WildcardMatchingFilter implements IFilter<String>
{
  private final Pattern fPattern;

  public WildcardMatchingFilter(String expression)
  {
    // The pattern is built once and reused for every include call.
    fPattern = StringUtil.createWildcardPattern(expression, true);
  }

  @Override
  public boolean include(String element)
  {
    // matches() requires the whole element to match, not just a substring.
    return fPattern.matcher(element).matches();
  }

}
