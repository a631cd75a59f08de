/*
 * Word-wraps a string into lines that fit a box and draws them either as a scrollable list with an
 * optional scrollbar or as a fixed page. layout must run before drawText or handleKey: it measures
 * the font, wraps the text through wrapText and sets the geometry the other two read. In
 * scrollable mode, handleKey moves textY and scrollOffset together by one line per key, and
 * drawText draws every line relative to textY under a clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    public TextRenderer renderer;
    public String[] lines = null;
    private Font font;
    public int left;
    public int top;
    public int width;
    public int height;
    public int totalHeight;
    // color usado en drawText para g.setColor()
    private int color;
    public int textX;
    public int textY;
    /**
     * Bottom of the visible window in text space. It starts at height, moves one step per key up
     * to totalHeight, and sets the scrollbar thumb position.
     */
    public int scrollOffset;
    public int scrollStep;
    public int firstVisibleLine;
    public int lineCount;
    private int lineSpacing;
    public int thumbHeight;
    public int wrapWidth;
    public int linesPerPage;
    private int cjkCharWidth;
    public boolean scrollable;
    public boolean showScrollbar;

    private void clearLines() {
        try {
            if (this.lines != null) {
                for (int i = 0; i < this.lines.length; ++i) {
                    this.lines[i] = null;
                }

                this.lines = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int layout(int x, int y, int w, int h, Font textFont, String text, int textColor, boolean isScrollable, boolean withScrollbar) {
        this.clearLines();
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.font = textFont;
        this.color = textColor;
        // Scrollable text starts 4 pixels below the box's top edge.
        this.textY = this.top + 4;
        this.scrollable = isScrollable;
        this.showScrollbar = withScrollbar;
        this.cjkCharWidth = textFont.charWidth('\u5a9b');
        // Two extra pixels separate lines, and each scroll key moves one full line.
        this.lineSpacing = textFont.getHeight() + 2;
        this.scrollStep = this.lineSpacing;
        if (withScrollbar) {
            // The wrap width is rounded down to whole sample-character widths, and half the
            // remainder centres the text. Example: w = 100 with a scrollbar and a width of 12
            // gives w - 5 = 95, so wrapWidth = 84 and textX = x + 5.
            this.wrapWidth = w - 5 - (w - 5) % this.cjkCharWidth;
            this.textX = x + ((w - 5) % this.cjkCharWidth >> 1);
        } else {
            this.wrapWidth = w - w % this.cjkCharWidth;
            this.textX = x + (w % this.cjkCharWidth >> 1);
        }

        this.lineCount = 0;
        this.totalHeight = 0;
        this.lines = wrapText(text, -1);
        this.lineCount += this.lines.length;
        // One extra line of spacing follows the text, so totalHeight is at least lineSpacing and
        // the divisions that use it never divide by zero.
        this.totalHeight += this.lineSpacing * this.lines.length + this.lineSpacing;
        this.linesPerPage = h / this.lineSpacing;
        this.firstVisibleLine = 0;
        // The thumb size is the visible share of the content. Example: h = 100 with 10 lines of
        // spacing 14 gives totalHeight 154 and thumbHeight 64.
        this.thumbHeight = h * h / this.totalHeight;
        this.scrollOffset = h;
        return this.totalHeight;
    }

    /**
     * A line ends at a '\r', at the end of input, or when adding the next character would pass
     * wrapWidth. The character after each '\r' is skipped as its pair, so "a\r\nb" yields "a" and
     * "b". A maxLines of -1 never equals count, so no limit applies. Empty input gives an empty
     * array.
     */
    private String[] wrapText(String input, int maxLines) {
        StringBuffer output = null;
        int length = input.length();
        output = new StringBuffer();
        int count = 0;
        Vector parts = new Vector();

        char ch;
        for (int i = 0; i < length; ++i) {
            if (((ch = input.charAt(i)) == '\r')) {
                parts.addElement(output.toString());
                output.delete(0, output.capacity());
                ++count;
                // Together with the loop increment, this skips the character that follows the
                // '\r'.
                ++i;
            } else {
                output.append(ch);
                if (i == length - 1) {
                    parts.addElement(output.toString());
                    output.delete(0, output.capacity());
                    ++count;
                } else {
                    if (input.charAt(i + 1) == '\r') {
                        parts.addElement(output.toString());
                        output.delete(0, output.capacity());
                        ++count;
                        // Skips the look-ahead '\r' and the character after it.
                        i += 2;
                    } else if (this.font.stringWidth(output.toString()) + this.font.charWidth(input.charAt(i + 1)) > this.wrapWidth) {
                        parts.addElement(output.toString());
                        output.delete(0, output.capacity());
                        ++count;
                    }
                }
            }

            if (count == maxLines) {
                break;
            }
        }

        String[] lines = null;
        lines = new String[count];

        for (int i = 0; i < count; ++i) {
            lines[i] = (String) parts.elementAt(i);
        }

        parts.removeAllElements();
        output.delete(0, output.length());
        System.gc();
        return lines;
    }

    /**
     * Keys 1 and 50 scroll up until scrollOffset is back at height; keys 2 and 56 scroll down
     * until it reaches totalHeight. In non-scrollable mode these keys return at once.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 1:
            case 50:
                if (!this.scrollable) {
                    return;
                }

                if (this.scrollOffset > this.height) {
                    this.scrollOffset -= this.scrollStep;
                    this.textY += this.scrollStep;
                }
                break;
            case 2:
            case 56:
                if (!this.scrollable) {
                    return;
                }

                if (this.scrollOffset < this.totalHeight) {
                    this.scrollOffset += this.scrollStep;
                    this.textY -= this.scrollStep;
                }
                break;
            // Key 7 acts in both modes. It clears the panel, then sets mode from selectedChoice
            // when that is 2; otherwise it selects item 6 when mode is 7, and item 7 in any other
            // mode.
            case 7:
                GameCanvas2.getInstance().clearPanel();
                if (GameCanvas2.getInstance().selectedChoice == 2) {
                    GameCanvas2.getInstance().mode = (byte) GameCanvas2.getInstance().selectedChoice;
                } else if (GameCanvas2.getInstance().mode == 7) {
                    GameCanvas2.getInstance().selectItem(6);
                } else {
                    GameCanvas2.getInstance().selectItem(7);
                }
        }
    }

    public final void drawText(Graphics g) {
        g.setColor(this.color);
        g.setFont(this.font);
        g.setClip(this.left, this.top + 1, this.width, this.height);

        this.renderer = TextRenderer.getInstance(g);
        if (this.scrollable) {
            if (this.showScrollbar) {
                g.setColor(0);
                g.fillRect(this.left + this.width - 4, this.top, 4, this.height);
                g.setColor(0xFFFFFF);
                // The thumb's bottom edge follows scrollOffset. With the numbers above it starts
                // at 100 * 100 / 154 = 64, so the 64-pixel thumb begins flush with the top.
                int thumbPos = this.scrollOffset * this.height / this.totalHeight;
                g.fillRect(this.left + this.width - 4, this.top + thumbPos - this.thumbHeight, 4, this.thumbHeight);
            }

            g.setColor(this.color);

            // Every line is drawn, and the clip hides those outside the box.
            for (int i = 0; i < this.lines.length; ++i) {
                this.renderer.drawText(this.lines[i], this.textX, this.textY + this.lineSpacing * i, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setFont(this.font);
            g.setColor(this.color);

            // Page mode measures from top rather than textY, and stops after linesPerPage lines or
            // at the last line.
            for (int line = this.firstVisibleLine;
                 line < this.firstVisibleLine + this.linesPerPage && line <= this.lineCount - 1; ++line) {
                g.drawString(this.lines[line], this.textX, this.top + (this.font.getHeight() + 2) * (line - this.firstVisibleLine), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(this.left, this.top + 1, this.width, this.height);
    }
}
