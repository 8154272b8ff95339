package ch.dalbenex.util.character;

import ch.dalbenex.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A compound char sequence that concatenates several char sequences to a new
 * logical char sequence.
 * <p>
 * This implementation is not synchronized, but to be used as unmodifiable
 * object is permissible.
 */
public class CompoundCharSequence implements CharSequence {

   /**
    * Parts are kept by reference. fLength is their summed length at append time, so parts must not
    * change length afterwards.
    */
   private final List<CharSequence> fParts = new ArrayList<CharSequence>();

   private int fLength;

   /**
    * A new {@link CharSequence} is appended at the end of this one, which
    * length may be zero, yet not null.
    * 
    * @param charSequence
    *           the sequence to append
    */
   public void append(final CharSequence charSequence) {
      fParts.add(charSequence);
      fLength += charSequence.length();
   }

   @Override
   public int length() {
      return fLength;
   }

   @Override
   public char charAt(final int index) {
      int cumulative = index;
      // Walks the parts in order, subtracting each length until the index falls inside one. Cost
      // grows with the number of parts.
      for (final CharSequence s : fParts) {
         if (cumulative < s.length()) {
            return s.charAt(cumulative);
         }
         cumulative -= s.length();
      }
      throw new IndexOutOfBoundsException("expected 0<=" + index + "<" + length()); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Create a subsequence, which may be propagate to one of the contained
    * parts, or one containing a compound copy.
    */
   @Override
   public CharSequence subSequence(final int start, final int end) {
      if (start < 0 || start > end)
         throw new IndexOutOfBoundsException();
      if (end == start)
         return ""; //$NON-NLS-1$
      int cumulativeStart = start;
      int cumulativeEnd = end;
      Iterator<CharSequence> itSequence = fParts.iterator();
      CharSequence current = null;
      int length;
      for (;;) {
         if (!itSequence.hasNext()) {
            throw new IndexOutOfBoundsException("start > length: " + start + ">" + length()); //$NON-NLS-1$ //$NON-NLS-2$
         }
         current = itSequence.next();
         length = current.length();
         // Uses >=, so a start at a part's end stays in that part. The tail appended below is then
         // skipped as empty.
         if (length >= cumulativeStart) {
            break;
         }
         cumulativeStart -= length;
         cumulativeEnd -= length;
      }
      length = current.length();
      // A range inside one part is delegated to that part without a compound copy.
      if (length >= cumulativeEnd) {
         return current.subSequence(cumulativeStart, cumulativeEnd);
      }

      // Example: parts of lengths 3, 2, 3 and range 2..6 give the tail 2..3 of the first, the
      // whole second and 0..1 of the third, 4 chars.
      CompoundCharSequence subSequence = new CompoundCharSequence();
      if (length != cumulativeStart) {
         subSequence.append(current.subSequence(cumulativeStart, length));
      }
      cumulativeEnd -= length;
      for (;;) {
         if (!itSequence.hasNext()) {
            throw new IndexOutOfBoundsException("end > length: " + end + ">" + length()); //$NON-NLS-1$ //$NON-NLS-2$
         }
         current = itSequence.next();
         length = current.length();
         if (length >= cumulativeEnd) {
            break;
         }
         subSequence.append(current);
         cumulativeEnd -= length;
      }
      subSequence.append(current.subSequence(0, cumulativeEnd));
      return subSequence;
   }

   /**
    * If start is already compound it is modified in place and returned, so everyone holding it
    * sees the addition.
    */
   public static CharSequence appendOrCreate(final CharSequence start, final CharSequence end) {
      CompoundCharSequence sequence = ObjectUtil.castOrNull(start, CompoundCharSequence.class);
      if (sequence == null) {
         sequence = new CompoundCharSequence();
         sequence.append(start);
      }
      sequence.append(end);
      return sequence;
   }

   @Override
   public String toString() {
      // StringBuffer copies through charAt, and each charAt walks the parts.
      return new String(new StringBuffer(this));
   }

}
