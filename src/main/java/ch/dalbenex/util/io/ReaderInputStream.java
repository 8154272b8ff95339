/*
 * Input stream that produces the bytes of a reader's characters encoded in a charset. Characters
 * are read into fCharBuffer, encoded into fByteBuffer and copied out to the caller's buffer;
 * between calls fByteBuffer stays in read mode, so encoded bytes left over from one read are
 * served first on the next.
 */
package ch.dalbenex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class ReaderInputStream extends InputStream {

      private final Reader fReader;

      /**
       * fCharBuffer holds characters read but not yet encoded, such as a lone high surrogate
       * awaiting its pair, and fByteBuffer holds encoded bytes not yet handed out.
       */
      private final CharsetEncoder fEncoder;

      private final CharBuffer fCharBuffer;

      private final ByteBuffer fByteBuffer;

      public ReaderInputStream(final Reader reader, final Charset charset) {
        fReader = reader;
        fEncoder = charset.newEncoder();
        fCharBuffer = CharBuffer.allocate(8 * 1024);
        fByteBuffer = ByteBuffer.allocate(8 * 1024);
        // On a new buffer compact moves the position to the capacity, so hasRemaining is false:
        // the buffer starts holding no encoded bytes, in the read-mode state encode expects.
        fByteBuffer.compact();
      }

      @Override
      public int read() throws IOException {
        // A one-byte buffer through encode; the & 0xFF keeps the byte in 0 to 255 so it cannot be
        // mistaken for -1.
        final ByteBuffer byteRead = ByteBuffer.allocate(1);
        final int length = encode(byteRead);
        if (length < 0) {
          return length;
        }
        byteRead.flip();
        return byteRead.get() & 0xFF;
      }

      @Override
      public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
      }

      @Override
      public int read(final byte[] b, final int off, final int len) throws IOException {
        if (b.length == 0) {
          return 0;
        }
        return encode(ByteBuffer.wrap(b, off, len));
      }

      /**
       * Copies leftover encoded bytes first, then reads and encodes more characters until
       * byteBuffer is full or the reader has nothing more, returning the number of bytes added, or
       * the reader's own result when nothing was added.
       */
      private int encode(final ByteBuffer byteBuffer) throws IOException {
        // a wrapped buffer starts at its offset, so count the bytes from there
        final int start = byteBuffer.position();
        for (;;) {
          if (fByteBuffer.hasRemaining()) {
            final int bytesWritten = Math.min(byteBuffer.remaining(), fByteBuffer.remaining());
            byteBuffer.put(fByteBuffer.array(), fByteBuffer.position(), bytesWritten);
            fByteBuffer.position(fByteBuffer.position() + bytesWritten);
            if (!byteBuffer.hasRemaining()) {
              return byteBuffer.position() - start;
            }
          }
          final int read = fReader.read(fCharBuffer);
          // Stops only when the reader gave nothing and no characters wait to be encoded; bytes
          // already copied are returned, otherwise the reader's result, -1 at end of input.
          if (read <= 0 && fCharBuffer.position() == 0) {
            final int written = byteBuffer.position() - start;
            return written > 0 ? written : read;
          }
          // compact puts fByteBuffer in write mode keeping unread bytes and flip puts fCharBuffer
          // in read mode for the encoder, and the reverse pair restores both afterwards; read < 0
          // tells the encoder no more characters follow.
          fByteBuffer.compact();
          fCharBuffer.flip();
          final CoderResult result = fEncoder.encode(fCharBuffer, fByteBuffer, read < 0);
          fCharBuffer.compact();
          fByteBuffer.flip();
          // Only malformed or unmappable input throws; overflow just means fByteBuffer is full and
          // underflow that more characters are needed.
          if (!result.isOverflow() && !result.isUnderflow()) {
            result.throwException();
          }
          if (fByteBuffer.hasRemaining()) {
            final int bytesWritten = Math.min(byteBuffer.remaining(), fByteBuffer.remaining());
            byteBuffer.put(fByteBuffer.array(), fByteBuffer.position(), bytesWritten);
            fByteBuffer.position(fByteBuffer.position() + bytesWritten);
            if (!byteBuffer.hasRemaining()) {
              return byteBuffer.position() - start;
            }
          }
          // With room left the loop reads more characters; otherwise the bytes written so far are
          // returned.
          if (byteBuffer.hasRemaining()) {
            continue;
          }
          return byteBuffer.position() - start;
        }
      }

      @Override
      public void close() throws IOException {
        fCharBuffer.clear();
        fReader.close();
      }
    }
