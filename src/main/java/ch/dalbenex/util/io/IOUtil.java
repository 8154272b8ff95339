/*
 * Static stream helpers: closing groups of Closeables while keeping the first failure and
 * attaching later ones as suppressed, copying and comparing streams, reading to the end, and
 * turning serialized objects into strings and back. The closing helpers feed into one another:
 * closeSuppressed picks closeSuppressedRethrow when an exception is pending and closeNonNull when
 * not, and closeNonNull switches to closeSuppressedRethrow at its first failure so the remaining
 * closeables still get closed. Copying, comparing and isEmpty close their streams themselves,
 * logging rather than throwing close failures.
 */
package ch.dalbenex.util.io;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.IProgressHandler;
import ch.dalbenex.util.character.StringUtil;
import ch.dalbenex.util.file.FileUtil;
import ch.dalbenex.util.file.IAsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.CheckForNull;

public class IOUtil {

    /**
     * Chunk length for hasSameContents; each stream is read into its own buffer of this size.
     */
    private final static int CHUNK_SIZE = 10000;

    private IOUtil() {
    }

    public static void closeSuppressed(final @CheckForNull IOException e, final Closeable... closeables) throws IOException {
        closeSuppressed(e, Arrays.asList(closeables));
    }

    public static void closeSuppressed(final @CheckForNull IOException e, final Iterable<Closeable> closeables) throws IOException {
        closeSuppressed(e, closeables.iterator());
    }

    /**
     * With a pending exception every closeable is still closed and that exception is thrown with
     * the close failures suppressed on it; without one, the first close failure is thrown after
     * the rest are closed.
     */
    public static void closeSuppressed(final @CheckForNull IOException e, final Iterator<Closeable> itCloseables) throws IOException {
        if (e != null) {
            throw closeSuppressedRethrow(e, itCloseables);
        } else {
            closeNonNull(itCloseables);
        }
    }

    /**
     * Declared to return E so callers can write throw closeSuppressedRethrow(...); it never
     * returns normally.
     */
    public static <E extends Throwable> E closeSuppressedRethrow(final E e, final Closeable... closeables) throws E {
        throw closeSuppressedRethrow(e, Arrays.asList(closeables));
    }

    public static <E extends Throwable> E closeSuppressedRethrow(final E e, final Iterable<? extends Closeable> closeables) throws E {
        throw closeSuppressedRethrow(e, closeables.iterator());
    }

    /**
     * Any close failure is logged at info level instead of thrown; after the first failure the
     * remaining closeables are still closed through closeNonNull's rethrow path.
     */
    public static void closeLogInfo(final Closeable... closeables) {
        try {
            closeNonNull(closeables);
        } catch (final IOException e) {
            Assert.logInfo(e);
        }
    }

    public static <E extends Throwable> E closeSuppressedRethrow(final E e, final Iterator<? extends Closeable> itCloseables) throws E {
        E result = e;
        while (itCloseables.hasNext()) {
            final Closeable closeable = itCloseables.next();
            // Null entries are skipped, so callers can pass streams that were never opened.
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (final IOException closeException) {
                // The original exception stays the one thrown; e.g. if closing a and b both fail
                // after e, e is thrown carrying two suppressed exceptions.
                result.addSuppressed(closeException);
            }
        }
        throw result;
    }

    public static void closeNonNull(final Closeable... closeables) throws IOException {
        closeNonNull(Arrays.asList(closeables));
    }

    private static void closeNonNull(final Iterable<Closeable> closeables) throws IOException {
        closeNonNull(closeables.iterator());
    }

    private static void closeNonNull(final Iterator<Closeable> itCloseables) throws IOException {
        while (itCloseables.hasNext()) {
            final Closeable closeable = itCloseables.next();
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (final IOException closeException) {
                // The first close failure becomes the thrown exception, the closeables left in the
                // iterator are still closed, and their failures are attached to it.
                throw closeSuppressedRethrow(closeException, itCloseables);
            }
        }
    }

    public final static void copyInputStreamToOutputStream(final InputStream in, final OutputStream out) throws IOException {
        copyInputStreamToOutputStream(in, out, IProgressHandler.NULL_HANDLER);
    }

    /**
     * Both streams are closed in every case, also on failure, so callers must not use them
     * afterwards; the length of each chunk written is reported to the handler.
     */
    public final static void copyInputStreamToOutputStream(final InputStream in, final OutputStream out, final IProgressHandler handler) throws IOException {
        final byte[] buffer = new byte[4 * 1024];
        try {
            int len;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
                handler.progress(len);
            }
        } finally {
            closeLogInfo(in);
            closeLogInfo(out);
        }
    }

    /**
     * Buffers everything written in memory and hands it to file.write only on close, so nothing
     * reaches the file unless close is called.
     */
    public static OutputStream createAsFileOutputStream(final IAsFile file) {
        return new ByteArrayOutputStream() {

            @Override
            public void close() throws IOException {
                super.close();
                // buf and count are ByteArrayOutputStream's protected fields; wrapping them passes
                // exactly the written bytes without copying the array.
                final InputStream inputStream = new ByteArrayInputStream(buf, 0, count);
                file.write(inputStream);
            }
        };
    }

    /**
     * Reads both streams chunk by chunk and compares each pair of chunks, stopping at the first
     * difference; both streams are closed at the end whatever the result.
     */
    public static boolean hasSameContents(final InputStream contents1, final InputStream contents2) throws IOException {
        try {
            final byte[] buffer1 = new byte[CHUNK_SIZE];
            final byte[] buffer2 = new byte[CHUNK_SIZE];
            boolean eof1 = false;
            boolean eof2 = false;
            while (!eof1 && !eof2) {
                int pos1, pos2;

                int count;
                // A single read may return fewer bytes than asked, so this loop keeps reading
                // until the chunk is full or the stream ends; pos1 ends as the number of bytes
                // held in the chunk.
                for (pos1 = 0; pos1 != CHUNK_SIZE; pos1 += count) {
                    count = contents1.read(buffer1, pos1, CHUNK_SIZE - pos1);
                    if (count == -1) {
                        eof1 = true;
                        break;
                    }
                }
                int c;
                for (pos2 = 0; pos2 != CHUNK_SIZE; pos2 += c) {
                    c = contents2.read(buffer2, pos2, CHUNK_SIZE - pos2);
                    if (c == -1) {
                        eof2 = true;
                        break;
                    }
                }
                // Once either stream has ended only the filled prefixes count: e.g. 10000 bytes
                // against 10001 match in the first round, then the second round holds 0 against 1
                // bytes and gives false. Equal lengths reach two empty prefixes and end the loop
                // with true.
                if (eof1 || eof2) {
                    if (pos1 != pos2) {
                        return false;
                    }
                    if (!firstBytesEquals(buffer1, buffer2, pos1)) {
                        return false;
                    }
                } else {
                    // Both chunks are full here, so comparing the whole arrays is exact.
                    if (!Arrays.equals(buffer1, buffer2)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            closeLogInfo(contents1);
            closeLogInfo(contents2);
        }
    }

    private static boolean firstBytesEquals(final byte[] buffer1, final byte[] buffer2, final int n) {
        for (int i = 0; i < n; i++) {
            if (buffer1[i] != buffer2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no character can be decoded from the contents as UTF-8; reading a single char is
     * enough to decide, and closing the reader closes the contents too.
     */
    public static boolean isEmpty(final IAsFile file) throws IOException, UnsupportedEncodingException {
        final InputStream contents = file.getContents();
        InputStreamReader stream = null;
        try {
            stream = new InputStreamReader(contents, "UTF-8");
            return stream.read() == -1;
        } finally {
            closeLogInfo(stream);
        }
    }

    @Deprecated
    public static void deleteRecursive(final File file) throws IOException {
        FileUtil.deleteRecursive(file);
    }

    /**
     * Serializes the object with Java serialization and turns the bytes into a string through
     * StringUtil; an IOException becomes Assert.fail.
     */
    public static String objectToString(final @CheckForNull Object object) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(object);
            // ObjectOutputStream buffers its output, so it must be closed, which flushes it,
            // before the bytes are taken.
            out.close();
            return StringUtil.encodeForSerialization(byteArrayOutputStream.toByteArray());
        } catch (final IOException e) {
            throw Assert.fail(e);
        }
    }

    /**
     * Closes input through copyInputStreamToOutputStream, so the caller gets all bytes and a
     * closed stream.
     */
    public static byte[] readToEnd(final InputStream input) throws IOException {
        final ByteArrayOutputStream builder = new ByteArrayOutputStream();
        copyInputStreamToOutputStream(input, builder);
        return builder.toByteArray();
    }

    public static String readToEnd(final Reader reader) throws IOException {
        final StringBuilder builder = new StringBuilder();

        int count;
        final char[] buffer = new char[4 * 1024];
        try {
            for (count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
                builder.append(buffer, 0, count);
            }
        } finally {
            // The reader is closed also when a read fails.
            reader.close();
        }

        return builder.toString();
    }

    @CheckForNull
    public static Object stringToObject(final String base64String, final ClassLoader loader) {
        try {
            Assert.assertNotNull(base64String);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(StringUtil.decodeFromSerialization(base64String));
            final ObjectInputStream in = new ClassloaderObjectInputStream(byteArrayInputStream, loader);
            final Object object = in.readObject();
            in.close();
            return object;
        } catch (final IOException e) {
            Assert.logInfo(e);
        } catch (final ClassNotFoundException e) {
            Assert.logInfo(e);
        }
        return null;
    }
}
