/*
 * An abstract drawing target that receives Sprite-style region draws, plus a helper that turns a
 * Graphics anchor into the pixel offset of the anchor point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteRenderer {
	
	public Graphics graphics;
	
	public SpriteRenderer(Graphics graphics) {
		this.graphics = graphics;
	}
	
	public abstract void drawRegion(Image src,
			int x_src, int y_src,
			int width, int height,
			int transform,
			int x_dest, int y_dest,
			int anchor);
	
	public static int anchorOffset(int anchor,
			int transform,
			int width, int height) {
		
		int h = 0;
		int v = 0;
		
		// transforms with this bit set are rotated, so width and height swap
		if ((transform & 4) != 0) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		if ((anchor & Graphics.BASELINE) != 0) {
			throw new IllegalArgumentException();
		}
		
		if ((anchor & Graphics.HCENTER) != 0) {
			h = width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			h = width;
		}
		
		if ((anchor & Graphics.VCENTER) != 0) {
			v = height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			v = height;
		}
		// Packs the horizontal offset into the upper 16 bits and the vertical offset into the
		// lower 16. For example, HCENTER | BOTTOM with width 20, height 10 and no rotation gives
		// (10 << 16) | 10.
		return h << 16 | v;
	}
}
