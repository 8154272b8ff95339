/*
 * Serves a character sequence through the Reader API, keeping a read position that advances by
 * each chunk copied; close sets that position to -1, so any later read fails.
 */
package ch.dalbenex.util.character;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A reader to a character sequence.
 */
public class CharSequenceReader extends Reader {

   private final CharSequence fCharSequence;

   private int fOff = 0;

   public CharSequenceReader(CharSequence charsequence) {
      this.fCharSequence = charsequence;
   }

   @Override
   public int read(char[] cbuf, int off, int len) throws IOException {
      if (fOff == -1)
         throw new IOException("reader closed");

      if (len == 0)
         return 0;
      if (fOff >= fCharSequence.length())
         return -1;
      // Copies the smaller of the remaining characters and the requested len, e.g. a 10-character
      // sequence at position 8 with len 5 copies 2.
      final CharBuffer buffer = CharBuffer.wrap(cbuf, off, len);
      int allowedLen = Math.min(fCharSequence.length() - fOff, buffer.length());
      if (allowedLen == 0) {
         throw new EOFException();
      }
      try {
         buffer.append(fCharSequence.subSequence(fOff, fOff + allowedLen));
      } catch (final IndexOutOfBoundsException e) {
         throw new IOException(e);
      }
      fOff += allowedLen;
      return allowedLen;
   }

   @Override
   public void close() throws IOException {
      fOff = -1;
   }

}
