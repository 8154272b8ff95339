/**
 * Contains several character util libraries for handling strings, character operations and text information.
 * 
 * @see StringUtil String Util for general use cases.
 * @see FormatterUtil String Format Util for simple value substitutions.
 * @see CharacterTypeWordBoundaryDetector Comparator which checks equality of the character type.
 * @see WhitespacePolicy The policy when to trimm whitespaces.
 * @see WholeLineWriter Writer which can be decorate an existing Writer to ensure that only complete lines are written out.
 * @see LineReader Reads complete lines (independent the linebreak type) from an underlying {@link Readable readable}.
 * @see MultiSeparatorScanner Scanner which allows custom string separators for scanning whole strings out of a text.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.character;

import javax.annotation.ParametersAreNonnullByDefault;
