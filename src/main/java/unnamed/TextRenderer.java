/*
 * Draws strings on a Graphics, measuring each with its current font and passing the bounds to a
 * clip test before drawing. One instance is shared, and getInstance replaces its Graphics on every
 * call, so drawText always draws to the Graphics passed last.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private Graphics graphics;
    private static TextRenderer instance;
    
    private TextRenderer(final Graphics graphics) {
        this.graphics = graphics;
    }
    
    public static TextRenderer getInstance(final Graphics graphics) {
        if (TextRenderer.instance == null) {
            TextRenderer.instance = new TextRenderer(graphics);
        }
        TextRenderer.instance.graphics = graphics;
        return TextRenderer.instance;
    }
    
    /**
     * Measures with the font currently set on the Graphics; the anchor goes unchanged to
     * drawString, which uses it to place the text.
     */
    public final void drawText(final String text, final int x, final int y, final int anchor) {
        final Font font = this.graphics.getFont();
        final int stringWidth = font.stringWidth(text);
        final int height = font.getHeight();
        if (this.isClipVisible(x, y, stringWidth, height, anchor)) {
            this.graphics.drawString(text, x, y, anchor);
        }
    }
    
    // reads the clip but always reports the text as visible
    private boolean isClipVisible(final int x, final int y, final int width, final int height, final int anchor) {
        this.graphics.getClipX();
        this.graphics.getClipY();
        this.graphics.getClipWidth();
        this.graphics.getClipHeight();
        return true;
    }
}
