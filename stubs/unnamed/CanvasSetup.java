/*
 * Stand-in for the distributor's canvas set-up hook (outside code, not part of this game).
 * GameMIDlet hands it the MIDlet, the game canvas, a user name and the screen size;
 * the game needs nothing back from it, so this stand-in does nothing.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class CanvasSetup {
	public CanvasSetup(MIDlet midlet, GameCanvas2 canvas, String user, int width, int height) {}
}
