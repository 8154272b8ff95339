/*
 * Maps a source value to a target value, which may be null.
 */
package ch.dalbenex.util.convert;

import javax.annotation.Nullable;

public interface IConverter<S, T> {

	@Nullable
	public T convert(S from);
}
