package ch.dalbenex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * A wrapper class for OutputStream to a Writer stream using decoder. Byte comes from an OutputStream, translated into characters and written to a Writer.
 */

public class WriterOutputStream extends OutputStream {

	private final Writer fWriter;
	private final CharsetDecoder fDecoder;
	private ByteBuffer fByteBuffer;
	private final CharBuffer fCharBuffer;

	/**
	 * Creates a new WriterOutputStream
	 *
	 * @param writer The target Writer
	 * @param charset The charset to use
	 */
	public WriterOutputStream(Writer writer, Charset charset) {

		fWriter = writer;
		fDecoder = charset.newDecoder();
		// Holds bytes left undecoded by the previous write, such as the start of a multi-byte
		// character split across writes. It starts empty.
		fByteBuffer = ByteBuffer.allocate(0);
		fCharBuffer = CharBuffer.allocate(8192);
	}

	/**
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b});
	}

	@Override
	public void write(byte[] b) throws IOException {
		// empty array, ignore
		if (b.length == 0) {
			return;
		}

		decode(ByteBuffer.wrap(b));
	}

	private void decode(ByteBuffer byteBuffer) throws IOException {
		// Leftover bytes are placed before the new ones, so a character split across writes
		// decodes once all of its bytes have arrived.
		ByteBuffer newByteBuffer = ByteBuffer.allocate(fByteBuffer.remaining() + byteBuffer.remaining());
		newByteBuffer.put(fByteBuffer);
		newByteBuffer.put(byteBuffer);
		newByteBuffer.flip();

		do {
			fCharBuffer.clear();
			// With endOfInput false, an incomplete trailing sequence stays in the buffer instead
			// of being reported as malformed.
			CoderResult result = fDecoder.decode(newByteBuffer, fCharBuffer, false);

			// Overflow means the char buffer filled up. The loop drains it to the Writer and
			// decodes again, and it stops when a pass produces no characters.
			if (result.isOverflow() || result.isUnderflow()) {
				// ok
			} else {
				result.throwException();
			}
			// write output String to Writer
			fCharBuffer.flip();
			if (fCharBuffer.hasRemaining()) {
				fWriter.write(fCharBuffer.array(), fCharBuffer.position(), fCharBuffer.limit());
			}
		} while (fCharBuffer.hasRemaining());

		// Its position is at the first undecoded byte, so the next write starts from there.
		fByteBuffer = newByteBuffer;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Unlike write(byte[]), there is no empty check here; zero bytes decode to nothing
		// written.
		decode(ByteBuffer.wrap(b, off, len));
	}

	@Override
	public void flush() throws IOException {
		fWriter.flush();
	}

	@Override
	public void close() throws IOException {

		fCharBuffer.clear();
		// endOfInput true turns any bytes still incomplete into an error now. Closing this stream
		// also closes the Writer.
		CoderResult result = fDecoder.decode(fByteBuffer, fCharBuffer, true);
		if (!result.isUnderflow()) {
			result.throwException();
		}
		fDecoder.flush(fCharBuffer);
		fCharBuffer.flip();
		fWriter.write(fCharBuffer.array(), fCharBuffer.position(), fCharBuffer.limit());
		fByteBuffer.clear();
		fCharBuffer.clear();
		fWriter.close();
	}
}
