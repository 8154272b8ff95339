package ch.dalbenex.util.character;

import java.io.IOException;
import java.io.Writer;

import net.jcip.annotations.GuardedBy;

/**
 * A writer that indents the described content. Specialized in indentation, no
 * buffering is done. To consume large amounts of data, some additional
 * buffering may be added.
 */
public class IndentingWriter extends Writer {

   private final Writer fParent;

   private final String fLineSeparator;

   /**
    * Guarded by Writer's lock field, so the line-start flag and the indent change together with
    * each write.
    */
   @GuardedBy("lock")
   private boolean fBeginningOfNewLine = true;

   @GuardedBy("lock")
   private String fIndent = ""; //$NON-NLS-1$

   /**
    * Create a new indenting writer, for a parent writer.
    * 
    * @param writer
    *           the writer to indent
    */
   public IndentingWriter(final Writer writer) {
      this(writer, StringUtil.PLATFORM_LINESEPARATOR);
   }

   /**
    * Create a new indenting writer, for a parent writer.
    * 
    * @param writer
    *           the writer to indent
    * @param lineSeparator
    *           the line separator for multi-line values
    */
   public IndentingWriter(final Writer writer, final String lineSeparator) {
      fParent = writer;
      fLineSeparator = lineSeparator;
   }

   /**
    * Set the indent to use, from now on.
    * 
    * @param indent
    *           the non-negative number of characters to indent.
    */
   public void setIndent(final int indent) {
      synchronized (lock) {
         // Takes effect at the next line start. Text already on the current line keeps the old
         // indent.
         fIndent = StringUtil.repeat(" ", indent); //$NON-NLS-1$
      }
   }

   @Override
   public void close() throws IOException {
      fParent.close();
   }

   @Override
   public void flush() throws IOException {
      fParent.flush();
   }

   @Override
   public void write(final char[] cbuf, final int off, final int len) throws IOException {
      // Empty writes bypass the lock and leave the line-start state untouched.
      if (len == 0) {
         fParent.write(cbuf, off, len);
         return;
      }
      synchronized (lock) {
         String text = new String(cbuf, off, len);
         // The indent is written lazily at the first text of a line, so a trailing break adds no
         // indent until more text comes.
         if (fBeginningOfNewLine) {
            fParent.write(fIndent);
         }
         if (StringUtil.endsWithLineBreak(text)) {
            fBeginningOfNewLine = true;
            // The trailing break is stripped here and written again as fLineSeparator below.
            text = StringUtil.notEndWithLineBreak(text);
         } else {
            fBeginningOfNewLine = false;
         }
         // Limit -1 keeps empty lines, e.g. "a\n\nb" yields three lines, each after the first
         // prefixed with separator and indent.
         final String[] lines = StringUtil.getNewLinePattern().split(text, -1);
         for (int i = 0; i < lines.length; i++) {
            if (i != 0) {
               fParent.write(getLineSeparator() + fIndent);
            }
            fParent.write(lines[i]);
         }
         if (fBeginningOfNewLine) {
            fParent.write(getLineSeparator());
         }
      }
   }

   private final String getLineSeparator() {
      return fLineSeparator;
   }

}
