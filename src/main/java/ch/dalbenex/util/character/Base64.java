package ch.dalbenex.util.character;

/**
 * Encode/Decode base64 encoded strings into / from byte arrays.
 */
public class Base64 {

   /**
    * A character's index in this string is its 6-bit value. The padding '=' is not part of it.
    */
   private final static String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; //$NON-NLS-1$

   /**
    * @param b the (unicode) char
    * @return true, if the int represents an encoding byte
    */
   public static boolean isEncodingChar(int b) {
      // Also accepts the padding '=', which dec rejects.
      if (CHARS.indexOf(b) == -1 && b != '=')
         return false;
      return true;
   }

   private static byte dec(int b) throws EncodingException {
      final int index = CHARS.indexOf(b);
      if (index == -1) {
         throw new EncodingException("Invalid base64 character: " + (char) b);
      }
      return (byte) index;
   }

   private static byte enc(int b) {
      return (byte) CHARS.charAt(b);
   }

   /**
    * Decode a byte array of valid base64 characters.
    * 
    * @param data the encoded data
    * @return the decoded bytes
    * @throws EncodingException for invalid encoded data
    */
   public static byte[] decode(byte[] data) throws EncodingException {
      // Empty input decodes to an empty array before the length check.
      int count = data.length;
      if (count == 0) {
         return new byte[0];
      }
      // check for modulo 4
      if (0 != count % 4) {
         throw new EncodingException("Length must be a multiple of four!");
      }
      // Compute no of fill bytes that were added during encoding.
      int fillbytes = 0;
      // Counts trailing '=' only, at most two. A '=' anywhere else fails in dec.
      do {
         if (data[count - fillbytes - 1] == '=') {
            // we have a filling byte
            fillbytes++;
            if (fillbytes > 2) {
               throw new EncodingException("More than two fill bytes found!");
            }
         } else {
            break;
         }
      } while (true);
      int fullgroups = (count - fillbytes) / 4; // fully encoded 3-byte groups
      // Example: 8 characters with one '=' give 3 * 7 / 4 = 5 bytes. That is one full group of 3
      // plus 2 from the padded group.
      int length = 3 * (count - fillbytes) / 4; // compute decoded length
      byte[] result = new byte[length];
      int opos = 0;
      // handle all full 4 byte-> 3 byte sequences
      int ipos = 0;
      for (int i = 0; i < fullgroups; i++) {
         byte data0 = dec(data[ipos]);
         byte data1 = dec(data[ipos + 1]);
         byte data2 = dec(data[ipos + 2]);
         byte data3 = dec(data[ipos + 3]);
         // dec yields 0..63, so the shifted values stay non-negative. The narrowing cast drops
         // bits shifted beyond 8.
         result[opos++] = (byte) ((data0 << 2) | (data1 >>> 4));
         result[opos++] = (byte) ((data1 << 4) | (data2 >>> 2));
         result[opos++] = (byte) ((data2 << 6) | (data3));
         ipos += 4;
      }
      // handle the remaining bytes
      if (fillbytes == 1) {
         byte data0 = dec(data[ipos]);
         byte data1 = dec(data[ipos + 1]);
         byte data2 = dec(data[ipos + 2]);
         result[opos++] = (byte) ((data0 << 2) | (data1 >>> 4));
         result[opos++] = (byte) ((data1 << 4) | (data2 >>> 2));
      } else if (fillbytes == 2) {
         byte data0 = dec(data[ipos]);
         byte data1 = dec(data[ipos + 1]);
         result[opos++] = (byte) ((data0 << 2) | data1 >>> 4);
      }
      return result;
   }

   /**
    * Encode a byte array into valid base64 characters.
    * 
    * @param data the data to encode
    * @return the encoded bytes
    */
   public static byte[] encode(byte[] data) {
      int count = data.length;
      // Output is 4 characters per started 3-byte group, e.g. 5 bytes give 4 * 2 = 8.
      byte[] result = new byte[4 * ((count + 2) / 3)];
      int fullgroups = count / 3;
      int opos = 0;
      int ipos = 0;
      for (int i = 0; i < fullgroups; i++) {
         // Masking with 0xff stops sign extension of negative bytes before the shifts.
         int data0 = data[ipos] & 0xff;
         int data1 = data[ipos + 1] & 0xff;
         int data2 = data[ipos + 2] & 0xff;
         result[opos++] = enc(data0 >>> 2);
         // & 0x3f keeps the low 2 bits of data0 as the top of the 6-bit index.
         result[opos++] = enc(((data0 << 4) & 0x3f) | (data1 >>> 4));
         result[opos++] = enc(((data1 << 2) & 0x3f) | (data2 >>> 6));
         result[opos++] = enc(data2 & 0x3f);
         ipos += 3;
      }
      final int remaining = count - ipos;
      if (remaining == 1) {
         int data0 = data[ipos] & 0xff;
         result[opos++] = enc(data0 >>> 2);
         result[opos++] = enc((data0 << 4) & 0x3f);
         result[opos++] = '=';
         result[opos++] = '=';
      } else if (remaining == 2) {
         int data0 = data[ipos] & 0xff;
         int data1 = data[ipos + 1] & 0xff;
         result[opos++] = enc(data0 >>> 2);
         result[opos++] = enc(((data0 << 4) & 0x3f) | (data1 >>> 4));
         result[opos++] = enc((data1 << 2) & 0x3f);
         result[opos++] = '=';
      }
      return result;
   }

}
