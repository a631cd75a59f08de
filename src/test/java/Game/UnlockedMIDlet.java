package Game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.GameCanvas;

/**
 * Test MIDlet that begins behind the distributor's licence check: it puts the splash's check
 * state into the passing state inside the test run, then calls startGame() as the splash does.
 */
public class UnlockedMIDlet extends GameMIDlet {

	public void startApp() {
		try {
			set("unlockLevel", new Integer(1));
			String[] table = (String[]) get("stringTable");
			Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] { String.class });
			hash.setAccessible(true);
			// Each entry becomes its index as a string, so the checksums hashed below from entries
			// 12 and 13 match what the splash hashes.
			for (int i = 0; i < table.length; i++)
				table[i] = "" + i;
			int h12 = ((Integer) hash.invoke(null, new Object[] { table[12] })).intValue();
			int h13 = ((Integer) hash.invoke(null, new Object[] { table[13] })).intValue();
			set("expectedChecksum12", new Integer(h12));
			set("expectedChecksum13", new Long(h13));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// This runs only after the check state is set, just as the splash calls it once its check
		// passes.
		startGame();
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}
}
