package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs a MIDlet inside MicroEmulator and steps the game canvas frame by frame. */
final class GameDriver {
	final MIDlet midlet;
	final Object canvas;
	final Image screen = Image.createImage(240, 320);
	private final Graphics graphics = screen.getGraphics();

	private GameDriver(MIDlet midlet, Object canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	static MIDlet startMIDlet(String midletClass) throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// Headless.main returns before the new MIDlet is current. Poll up to 100 x 50 ms, about 5
		// s, for the current MIDlet to change.
		Headless.main(new String[] { "--resizableDevice", "240", "320", midletClass });
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++)
			Thread.sleep(50);
		// If it never changes, the previous MIDlet is returned.
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game behind the licence check; the frames are stepped by the test alone. */
	static GameDriver start() throws Exception {
		return attach(startMIDlet("Game.UnlockedMIDlet"));
	}

	/** Ends the MIDlet and starts it anew in the same emulator, whose record stores stay. */
	GameDriver restart() throws Exception {
		midlet.notifyDestroyed();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		return attach(MIDletBridge.getCurrentMIDlet());
	}

	private static GameDriver attach(MIDlet midlet) throws Exception {
		Object canvas = null;
		// Wait up to 200 x 50 ms, about 10 s, for the MIDlet to create its canvas.
		for (int i = 0; i < 200 && (canvas = get(midlet, "gameCanvas")) == null; i++)
			Thread.sleep(50);
		set(canvas, "isStopped", Boolean.TRUE);
		// isStopped stops the canvas stepping itself, so frames advance only through frame(). The
		// sleep lets a frame already under way finish first.
		Thread.sleep(300);
		return new GameDriver(midlet, canvas);
	}

	Class type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	Object state() throws Exception {
		return get(canvas, "state");
	}

	int mode() throws Exception {
		return ((Number) get(canvas, "mode")).intValue();
	}

	void frame() throws Exception {
		// One paint call is one game step, drawn into the off-screen 240x320 image.
		call(canvas, "paint", new Object[] { graphics });
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Steps frames until the canvas is in the given mode and takes keys again; false if it never gets there. */
	boolean untilMode(int mode) throws Exception {
		for (int i = 0; i < 2000; i++) {
			// The right mode alone is not enough: keys are taken again only once delay is back at
			// 0.
			if (mode() == mode && num(canvas, "delay") == 0)
				return true;
			frame();
			// 2000 frames with a 2 ms pause each bound the wait at about 4 s plus the frame time.
			Thread.sleep(2);
		}
		return false;
	}

	/** Logo, then the sound prompt answered with the given soft key, then the title screen. */
	GameDriver toTitle(int soundKey) throws Exception {
		if (!untilMode(9))
			throw new AssertionError("no sound prompt");
		press(soundKey);
		if (!untilMode(14))
			throw new AssertionError("no title screen");
		return this;
	}

	/** From the title to the main menu, the trial fight already played (save slot 2 cleared). */
	GameDriver toMenu() throws Exception {
		toTitle(-7);
		// Slot 2 is 1 on a fresh store, meaning the trial fight is still pending. Setting it to 0
		// skips the trial fight.
		call(state(), "setSaveValue", new Object[] { new Integer(2), new Integer(0) });
		press(53);
		if (!untilMode(5))
			throw new AssertionError("no main menu");
		return this;
	}

	/** Picks a main-menu item. */
	void menu(int item) throws Exception {
		if (!untilMode(5))
			throw new AssertionError("no main menu");
		// Key 50 moves the cursor up, 56 moves it down and 53 confirms.
		while (num(canvas, "selectedIndex") > item)
			press(50);
		while (num(canvas, "selectedIndex") < item)
			press(56);
		press(53);
	}

	/** Picks a fighting mode from the menu, confirms the hero under the cursor and waits for the fight. */
	void battle(int item) throws Exception {
		menu(item);
		if (!untilMode(2) || num(state(), "screenState") != 1)
			throw new AssertionError("no hero select");
		press(53);
		untilFight();
	}

	void untilFight() throws Exception {
		// Mode 19 comes first, then mode 2 once the fight has loaded.
		if (!untilMode(19) || !untilMode(2))
			throw new AssertionError("no fight");
		// Step past the intro, which would otherwise swallow the first inputs.
		for (int i = 0; i < 200 && flag(state(), "introActive"); i++)
			frame();
	}

	Object fighter(int side) throws Exception {
		return ((Object[]) get(state(), "units"))[side];
	}

	/** The player walks up to the held opponent and attacks until the opponent, left 3 health, is knocked out. */
	void winRound() throws Exception {
		Object him = fighter(1);
		set(him, "frozen", Boolean.TRUE);
		set(him, "health", new Integer(3));
		for (int i = 0; i < 1000 && !flag(state(), "outroActive"); i++)
			strike();
		finishRound();
	}

	/** One frame of the player's attack: a step towards the opponent while out of reach, else key 5. */
	void strike() throws Exception {
		// posX holds 10 fraction bits, so >> 10 gives pixels. For example, 100 << 10 is 100 px.
		// Attacks reach within 35 px.
		int dist = (num(fighter(1), "posX") - num(fighter(0), "posX")) >> 10;
		if (Math.abs(dist) > 35) {
			// 54 walks right and 52 walks left. The key is held for exactly one frame.
			int key = dist > 0 ? 54 : 52;
			call(canvas, "keyPressed", new Object[] { new Integer(key) });
			frame();
			call(canvas, "keyReleased", new Object[] { new Integer(key) });
		} else {
			press(53);
		}
	}

	/** Goes back with the right soft key to the main menu, which then stands on the given item. */
	void backToMenu(int item) throws Exception {
		press(-7);
		if (!untilMode(5) || num(canvas, "selectedIndex") != item)
			throw new AssertionError("not back at menu item " + item);
	}

	/** The opponent's AI knocks out the idle player, left 3 health. */
	void loseRound() throws Exception {
		set(fighter(0), "health", new Integer(3));
		for (int i = 0; i < 3000 && !flag(state(), "outroActive"); i++)
			frame();
		finishRound();
	}

	private void finishRound() throws Exception {
		// The loop ran out without a knock-out starting.
		if (!flag(state(), "outroActive"))
			throw new AssertionError("no knock-out");
		for (int i = 0; i < 500 && flag(state(), "outroActive"); i++)
			frame();
	}

	void press(int key) throws Exception {
		call(canvas, "keyPressed", new Object[] { new Integer(key) });
		// Both events are queued before the frame, so that frame sees a full press.
		call(canvas, "keyReleased", new Object[] { new Integer(key) });
		frame();
	}

	static Field field(Object target, String name) throws Exception {
		// Superclasses are searched too, for private fields. A Class target means a static field.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ex) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	/** Two int arguments for call(). */
	static Object[] ints(int a, int b) {
		return new Object[] { new Integer(a), new Integer(b) };
	}

	static boolean flag(Object target, String name) throws Exception {
		return ((Boolean) get(target, name)).booleanValue();
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	static Object call(Object target, String name, Object[] args) throws Exception {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// Methods match by name and argument count only, and the first match wins.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
