/*
 * Static helpers for loading resources, making random numbers and drawing with MIDP Graphics:
 * outlined text, digit strips, strip frames, a scrolling tiled background and word-wrapped text.
 * Digit and frame drawing narrow the clip to one cell and afterwards reset it to the fixed
 * rectangle 0,0,240,320. drawBackground and drawWrappedText keep static state between calls, a
 * scroll offset and cached lines, so every caller shares it. shuffle builds on randomInt.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtils {
	private static Random random = new Random();
	public static final String[] soundPaths = {
		"/Sound/0.mid",
		"/Sound/1.mid"
	};
	
	/**
	 * A horizontal offset shared by every drawBackground call; each call moves it 30 pixels
	 * further.
	 */
	private static int scrollX;
	
	private GameUtils() {}
	
	private static void log(String message) {
		System.out.println(message);
	}

	/** Opens a resource stream */
	public static DataInputStream openStream(String path) {
		log("openStream " + path);
		// Resources are looked up through the String class, so a path is resolved against the root
		// when it starts with '/'.
		return new DataInputStream((new String()).getClass().getResourceAsStream(path));
	}

	/** Loads an image */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
			// Any load failure returns null instead of throwing, so callers must check for null.
			return null;
    	}
		return image;
	}
	
	/** Generates a random integer */
	public static int randomInt(int min, int max) {
		// The unsigned shift makes the raw value non-negative before the modulo, which gives a
		// result from min to max inclusive. For example, min 3 and max 5 gives value % 3 + 3, so
		// 3, 4 or 5.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}
	
	/** Draws outlined text */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
		// The text is drawn at all eight one-pixel neighbours in the outline colour, then once at
		// the centre in the text colour, on top.
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/** Draws a number image */
	public static void drawNumber(Graphics g, int x, int y, int anchor, Image image, String text) {
		// The digit image is a horizontal strip of ten equal cells.
		drawDigits(g, x, y, anchor, image, text, 10);
	}
	 
	/** Draws a numeral image */
	private static void drawDigits(Graphics g, int x, int y, int anchor, Image image, String text, int frames) {
		int digitW = image.getWidth() / frames;
		int digitH = image.getHeight();
		int pos = 0;
		// Bits 8, 32 and 1 are Graphics.RIGHT, BOTTOM and HCENTER. For example, digitW 8 with
		// "123" and RIGHT gives x -= 24, and with HCENTER gives x -= 12, since the shift applies
		// to the whole product.
		if ((anchor & 8) >> 3 == 1)
			x -= digitW * text.length();
		if ((anchor & 32) >> 5 == 1)
			y -= digitH;
		if ((anchor & 1) == 1)
			x -= digitW * text.length() >> 1;
		while (pos < text.length()) {
			int digit = 0;
			try {
				// Each character becomes one cell index; a character that does not parse as a
				// digit keeps the default 0.
				digit = Integer.parseInt(text.substring(pos, pos + 1));
			} catch (Exception ex) {
				// non-numeric characters are drawn as 0
			}
			// Anchor 20 is TOP | LEFT, so the position has already been corrected for the caller's
			// anchor above.
			drawDigit(g, x + pos * digitW, y, 20, image, digit, digitW, digitH);
			pos++;
		}
		// drawDigit leaves the clip narrowed to the last cell, so it is reset here.
		g.setClip(0, 0, 240, 320);
	}

	/** Draws a single numeral image */
	private static void drawDigit(Graphics g, int x, int y, int anchor, Image image, int digit, int digitW, int digitH) {
		// The whole strip is drawn shifted left by digit * digitW, and the clip reveals only that
		// digit's cell. For example, digit 3, width 8 and x 100 draws the strip at 76 and clips to
		// 100..107.
		int clipX = x - digit * digitW;
		int clipY = y;
		// With the anchor of 20 that drawDigits passes, 20 >> 3 is 2 and 20 >> 5 is 0, so neither
		// adjustment applies.
		if (anchor >> 3 == 1)
			clipX -= digitW;
		if (anchor >> 5 == 1)
			clipY -= digitH;
		g.setClip(clipX + digit * digitW, clipY, digitW, digitH);
		g.drawImage(image, clipX, clipY, 20);
	}
	
	/** Draws an image frame */
	public static void drawFrame(SpriteRenderer renderer, Graphics g, int x, int y, int anchor, Image frameImage, int frameNum, int frames, int orientation, boolean flip) {
		int frameW;
		int frameH;
		int flipFlag = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		// Orientation 0 treats the image as a horizontal strip of frames; any other value treats
		// it as a vertical strip.
		if (orientation == 0) {
			frameW = frameImage.getWidth() / frames;
			frameH = frameImage.getHeight();
		} else {
			frameW = frameImage.getWidth();
			frameH = frameImage.getHeight() / frames;
		}
		// Only RIGHT and BOTTOM move the position; every other anchor keeps (x, y) as the top-left
		// corner.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= frameW;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= frameH;
		if (orientation == 0) {
			renderer.drawRegion(frameImage, frameNum * frameW, 0, frameW, frameH, flipFlag, x, y, 20);
		} else {
			renderer.drawRegion(frameImage, 0, frameNum * frameH, frameW, frameH, flipFlag, x, y, 20);
		}
		// Resets the clip to the fixed rectangle, the same as drawDigits does.
		g.setClip(0, 0, 240, 320);
	}
	
	public static void drawFrame(SpriteRenderer renderer, Graphics g, int x, int y, int anchor, Image frameImage, int frameNum, int frames, int orientation) {
		drawFrame(renderer, g, x, y, anchor, frameImage, frameNum, frames, orientation, false);
	}

	/** Draws a region of an image, cut where it starts left of or above the image */
	public static void drawImageClipped(SpriteRenderer renderer, Image image, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
		// A negative source start is moved to 0 and the destination moves by the same amount, so
		// the visible pixels stay in place. Width and height are passed on unchanged.
		if (srcX < 0) {
			destX -= srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			destY -= srcY;
			srcY = 0;
		}
		renderer.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, anchor);
	}
	
	/** Draws a scrolling background */
	public static void drawBackground(Graphics g, Image image, int moveX, int moveY, int viewW, int viewH) {
		// The clip limits the tiles to the view rectangle at (moveX, moveY).
		g.setClip(moveX, moveY, viewW, viewH);
		int tileX = 0;
		int tileY = 0;
		int tileW;
		int tileH;
		// Without an image, a 128 by 156 tile is filled with a colour and a fixed pattern of white
		// lines.
		if (image == null) {
			tileW = 128;
			tileH = 156;
		} else {
			tileW = image.getWidth();
			tileH = image.getHeight();
		}
		// Tile columns run from the first one touching scrollX to one past the view's right edge.
		// For example, tileW 128, scrollX 300 and viewW 240 draws columns 2 to 5.
		int startX = scrollX / tileW;
		int endX = (scrollX + viewW) / tileW + 1;
		int endY = (tileY + viewH) / tileH + 1;
		for (int y = 0; y < endY; y++) {
			for (int x = startX; x <= endX; x++) {
				tileX = x * tileW - scrollX + moveX;
				tileY = y * tileH + moveY;
				if (image == null) {
					g.setColor(0x250a5f);
					g.fillRect(tileX, tileY, tileW, tileH);
					g.setColor(0xffffff);
					g.drawLine(tileX, tileY + 10, tileX + 30, tileY + 10);
					g.drawLine(tileX + 60, tileY + 15, tileX + 100, tileY + 15);
					g.drawLine(tileX + 20, tileY + 30, tileX + 60, tileY + 30);
					g.drawLine(tileX + 100, tileY + 40, tileX + 120, tileY + 40);
					g.drawLine(tileX, tileY + 48, tileX + 30, tileY + 48);
					g.drawLine(tileX + 60, tileY + 55, tileX + 100, tileY + 55);
					g.drawLine(tileX + 20, tileY + 67, tileX + 60, tileY + 67);
					g.drawLine(tileX + 100, tileY + 75, tileX + 120, tileY + 75);
					g.drawLine(tileX + 100, tileY + 80, tileX + 120, tileY + 80);
					g.drawLine(tileX, tileY + 90, tileX + 30, tileY + 90);
					g.drawLine(tileX + 60, tileY + 100, tileX + 100, tileY + 100);
					g.drawLine(tileX + 20, tileY + 110, tileX + 60, tileY + 110);
					g.drawLine(tileX + 100, tileY + 120, tileX + 120, tileY + 120);
					g.drawLine(tileX + 100, tileY + 130, tileX + 120, tileY + 130);
					g.drawLine(tileX, tileY + 140, tileX + 30, tileY + 140);
					g.drawLine(tileX + 60, tileY + 150, tileX + 100, tileY + 150);
				} else {
					g.drawImage(image, tileX, tileY, 20);
				}
			}
		}
		// Moves the scroll on after each draw, so the background slides one step per call.
		scrollX += 30;
	}
	
	/**
	 * Cache for drawWrappedText: the last text it was given and the lines it split that text into.
	 */
	private static String lastText;
	private static String[] lines;
	private static int lineCount;
	private static Vector lineBuffer = new Vector();
	/** Draws wrapped text */
	public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color, int lineSpacing) {
		String line = "";
		// The text is split again only when it differs from the cached text; otherwise the stored
		// lines are drawn as they are.
		if (lastText == null || !lastText.equals(text)) {
			lastText = text;
			lineBuffer.removeAllElements();
			line = "";
			// The number of lines that fit in height. For example, height 100, font height 16 and
			// spacing 4 gives 104 / 20 = 5 lines.
			lineCount = (height + lineSpacing) / (g.getFont().getHeight() + lineSpacing);
			for (int i = 0; i < text.length() && lineCount > 0; i++) {
				line = line + text.substring(i, i + 1);
				// A line ends at character code 94, at a newline, when it grows wider than width
				// minus the width of the character in that literal, or at the end of the text.
				if (text.charAt(i) == 94 || text.charAt(i) == '\n' || GameCanvas2.font.stringWidth(line) > width - GameCanvas2.font.charWidth('\u5b89') || i == text.length() - 1) {
					if (text.charAt(i) == '\n' || text.charAt(i) == 94)
						line = line.substring(0, line.length() - 1);
					lineBuffer.addElement(line);
					line = "";
					lineCount--;
					if (lineCount == 0)
						break;
				}
			}
			lines = null;
			lines = new String[lineBuffer.size()];
			for (int idx = 0; idx < lines.length; idx++)
				lines[idx] = (String)lineBuffer.elementAt(idx);
		}
		g.setColor(color);
		// Line i is drawn at y + i * (font height + lineSpacing), with anchor TOP | LEFT.
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], x, y + i * (g.getFont().getHeight() + lineSpacing), 20);
	}
	
	/**
	 * Each pass moves a randomly chosen remaining value into the next slot, so data ends as a
	 * permutation of its own values, duplicates included.
	 */
	public static void shuffle(int[] data) {
		Vector numbers = new Vector();
		for (int i = 0; i < data.length; i++)
			numbers.addElement(new Integer(data[i]));
		int index = 0;
		while (numbers.size() > 0) {
			int rand = randomInt(0, numbers.size() - 1);
			data[index] = ((Integer)numbers.elementAt(rand)).intValue();
			index++;
			numbers.removeElementAt(rand);
		}
	}
}
