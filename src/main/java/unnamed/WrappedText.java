/*
 * Holds a block of UTF-8 text split into entries, each packed as a start offset and a length. It
 * draws an entry whole, one character at a time, or as rows wrapped to a pixel width. load must
 * run first, and wrapLine fills a breaks array that drawLines then reads.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {
    /**
     * Number of entries; 0 until load succeeds.
     */
    public int lineCount = 0;
    /**
     * Per entry, the start offset sits in the high bits and the length in the low 16 bits; e.g.
     * 0x00120008 is 8 characters from offset 18.
     */
    public int[] lineOffsets;
    public byte[] lineTypes;
    private String text;

    public void load(DataInputStream resource) {
        try {
            // Layout: entry count byte, 7 skipped bytes, text length in bytes, then a type byte
            // and a packed int per entry, then the text. Read errors are swallowed, which can
            // leave the fields partly set.
            this.lineCount = resource.readByte();
            resource.skip(2 + 5);
            int textLength = resource.readInt();
            this.lineOffsets = new int[this.lineCount];
            this.lineTypes = new byte[this.lineCount];

            for(int i = 0; i < this.lineCount; ++i) {
                this.lineTypes[i] = resource.readByte();
                // The top bit is masked off, leaving only start and length.
                this.lineOffsets[i] = resource.readInt() & 2147483647;
            }

            byte[] bytes = new byte[textLength];
            resource.readFully(bytes);
            this.text = new String(bytes, 0, textLength, "UTF-8");
        } catch (Exception e) {
        }

    }

    public void drawLines(Graphics g, int x, int y, int[] breaks, int maxLines, int firstLine, int lineHeight, int index) {
        // A nonzero firstLine starts at the end of the row before it. E.g. breaks {3, 20, 35, 41}
        // with start 10 and firstLine 0 draw 10–20, 20–35 and 35–41.
        int start = this.lineOffsets[index] >>> 16;
        if (firstLine > 0) {
            start = breaks[firstLine];
        }

        firstLine = firstLine + 1;
        int drawn = 0;

        while(drawn < maxLines && firstLine <= breaks[0]) {
            g.drawSubstring(this.text, start, breaks[firstLine] - start, x, y, 20);
            start = breaks[firstLine];
            ++drawn;
            ++firstLine;
            y += lineHeight;
        }

    }

    public void drawLine(Graphics g, int x, int y, int anchor, int index) {
        int entry = this.lineOffsets[index];
        g.drawSubstring(this.text, entry >>> 16, entry & '\uffff', x, y, anchor);
    }

    public int drawCharAt(Graphics g, int x, int y, int index, int charIndex) {
        int entry = this.lineOffsets[index];
        // Returns -1 once charIndex reaches the entry length; otherwise returns the drawn
        // character's width in the Graphics' current font.
        if (charIndex >= (entry & '\uffff')) {
            return -1;
        } else {
            int start = entry >>> 16;
            int width = g.getFont().charWidth(this.text.charAt(start + charIndex));
            g.drawChar(this.text.charAt(start + charIndex), x, y, 20);
            return width;
        }
    }

    // breaks[0] receives the number of wrapped lines, breaks[1..] their end offsets
    public void wrapLine(int index, int[] breaks, int maxWidth, Font font) {
        // Greedy fit: count grows while the row measures under maxWidth. E.g. with 12 px
        // characters, width 110 and 12 characters from offset 0, breaks ends as {2, 9, 12}.
        int entry = this.lineOffsets[index];
        int length = entry & '\uffff';
        int start = entry >>> 16;
        int lineStart = start;
        int pos = start;
        int count = 1;
        int end = start + length;
        int line = 1;

        while(pos < end) {
            if (font.substringWidth(this.text, lineStart, count) < maxWidth) {
                breaks[line] = lineStart + count;
            } else {
                lineStart = lineStart + count - 1;
                count = 1;
                ++line;
                // The new row already holds the character that overflowed.
                breaks[line] = lineStart + 1;
            }

            ++pos;
            ++count;
        }

        // Moving past the last filled row and then subtracting one leaves breaks[0] equal to that
        // row's index, which is the row count because rows start at 1.
        if (breaks[line] > 0) {
            ++line;
        }

        breaks[0] = line - 1;
    }
}
