package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private Graphics graphics;
    private static TextRenderer instance;
    
    private TextRenderer(final Graphics graphics) {
        this.graphics = null;
        this.graphics = graphics;
    }
    
    public static TextRenderer getInstance(final Graphics graphics) {
        if (TextRenderer.instance == null) {
            TextRenderer.instance = new TextRenderer(graphics);
        }
        TextRenderer.instance.graphics = graphics;
        return TextRenderer.instance;
    }
    
    public final void drawText(final String s, final int n, final int n2, final int n3) {
        final Font font = this.graphics.getFont();
        final int stringWidth = font.stringWidth(s);
        final int height = font.getHeight();
        if (this.isClipVisible(n, n2, stringWidth, height, n3)) {
            this.graphics.drawString(s, n, n2, n3);
        }
    }
    
    // reads the clip but always reports the text as visible
    private boolean isClipVisible(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.graphics.getClipX();
        this.graphics.getClipY();
        this.graphics.getClipWidth();
        this.graphics.getClipHeight();
        return true;
    }
}
