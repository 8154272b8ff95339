package ch.dalbenex.util;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * If you pass one revision to the second revision then the revisions must be from the same revision
 * group. To get a different revision group, simply call the constructor again.
 */
@ThreadSafe
public class Revision implements Comparable<Revision>
{
   private final AtomicInteger fRevisionCounter;
   private final int fRevisionNumber;

   public Revision()
   {
      this(new AtomicInteger());
   }

   private Revision(AtomicInteger revisionCounter)
   {
      fRevisionCounter = revisionCounter;
      // getAndIncrement gives each revision of a group a unique number in creation order, also
      // across threads.
      fRevisionNumber = revisionCounter.getAndIncrement();
   }

   public Revision next()
   {
      return new Revision(fRevisionCounter);
   }

   private int getRevisionNumber()
   {
      return fRevisionNumber;
   }

   @Override
   public String toString()
   {
      return "Revision[" + fRevisionNumber + "/" + fRevisionCounter.get() + "]";
   }

   @Override
   public int compareTo(Revision o2)
   {
      // Numbers from different groups are unrelated, so comparing them is rejected.
      Assert.assertSame("cannot compare revisions from different groups", fRevisionCounter, o2.fRevisionCounter);

      return Integer.compare(getRevisionNumber(), o2.getRevisionNumber());
   }
}
