/*
 * Draws an image region with its anchor resolved by SpriteRenderer.anchorOffset, which returns the
 * x shift in the high 16 bits and the y shift in the low 16.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionPainter extends SpriteRenderer {
    private RegionPainter(Graphics g) {
        super(g);
    }

    public static RegionPainter create(Graphics g) {
        return new RegionPainter(g);
    }

    public final void drawRegion(Image img, int x, int y, int w, int h, int trans, int dx, int dy, int anc) {
        int anchorOffset = SpriteRenderer.anchorOffset(anc, trans, w, h);
        // The anchor is already folded into dx and dy, hence TOP|LEFT. The x half is read as
        // unsigned, the y half as a signed short.
        graphics.drawRegion(img, x, y, w, h, trans,
                dx - ((short) (anchorOffset >> 16) & 0xffff),
                dy - (short) (anchorOffset & 0xffff), Graphics.TOP | Graphics.LEFT);
    }
}
