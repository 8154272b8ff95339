/*
 * Holds only a throwable, so getOrThrow never returns a value and throws the stored throwable on
 * every call.
 */
package ch.dalbenex.util;

public class ThrowableResult <R , T extends Throwable> implements IThrowableResult<R, T> {
	
	private final T fThrowable;
	
	public ThrowableResult(T throwable) {
		fThrowable = throwable;
	}

	@Override
	public R getOrThrow() throws T {
		throw fThrowable;
	}
	
	public static <R , T extends Throwable> ThrowableResult<R, T> create(T throwable) {
		return new ThrowableResult<R, T>(throwable);
	}

}
