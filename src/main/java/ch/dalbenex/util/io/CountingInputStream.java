/*
 * Input stream wrapper that counts the bytes its read calls deliver and passes close through to
 * the wrapped stream.
 */
package ch.dalbenex.util.io;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

    private final InputStream fWrappedStream;

    /**
     * Held as an int, so the count wraps to negative past Integer.MAX_VALUE bytes.
     */
    private int fBytesRead = 0;

    public CountingInputStream(final InputStream wrappedStream) {
        fWrappedStream = wrappedStream;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // InputStream's default read(byte[]) and skip go through this method, so their bytes are
        // counted too; -1 and 0 results add nothing.
        final int count = fWrappedStream.read(b, off, len);
        if (count > 0) {
            fBytesRead += count;
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        final int result = fWrappedStream.read();
        if (result != -1) {
            ++fBytesRead;
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        fWrappedStream.close();
    }

    public int getNumberOfBytesRead() {
        return fBytesRead;
    }

}
