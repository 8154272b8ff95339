package ch.dalbenex.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream Wrapper used to know if anything was written into it or not.
 */
public class WatchedStream extends OutputStream {

	private final OutputStream fWrappedStream;
	private boolean fWritten = false;

	public WatchedStream(OutputStream wrappedStream) {
		fWrappedStream = wrappedStream;
	}

	@Override
	public void write(byte[] b) throws IOException {
		fWrappedStream.write(b);
		// The flag is set only after the wrapped write returns, so a write that throws leaves it
		// unchanged. A zero-length write still sets it.
		setWritten(true);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		fWrappedStream.write(b, off, len);
		setWritten(true);
	}

	@Override
	public void write(int b) throws IOException {
		fWrappedStream.write(b);
		setWritten(true);
	}

	/**
	 * Get if the inner OutputStream holds any data
	 *
	 * @return true if it has data, false otherwise
	 */
	public boolean isWritten() {
		return fWritten;
	}

	/**
	 * Set if the inner OutputStream holds any data
	 *
	 * @param written true if it has data, false otherwise
	 */
	public void setWritten(boolean written) {
		// This class never clears the flag itself; only a caller can reset it to false.
		fWritten = written;
	}

	@Override
	public void flush() throws IOException {
		fWrappedStream.flush();
	}

	@Override
	public void close() throws IOException {
		fWrappedStream.close();
	}
}
