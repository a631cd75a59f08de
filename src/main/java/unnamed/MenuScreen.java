package unnamed;

import javax.microedition.lcdui.Graphics;

/** The screen after the sound prompt: the common background, any key closes it */
public final class MenuScreen {
	
	public final void start() {}
	
	public final void paint(SpriteRenderer r, Graphics g) {
		// The clip is reset to the full 240x320 screen before the background sprite is drawn.
		g.setClip(0, 0, 240, 320);
		GameCanvas2.getInstance().drawSprite(r, g, 9, 0, 0);
	}
	
	public final void update() {
		// Any nonzero key from popKey(0) closes the screen, so no key is special.
		if (GameCanvas2.popKey(0) != 0)
			close();
	}
	
	/** Goes on to the title screen: scene 6 loads the cover, mode 14 is "press any key" */
	public final void close() {
		GameCanvas2.getInstance().switchScene(6, (byte)14, (byte)21);
	}
}
