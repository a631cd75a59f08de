package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

/** Loads a UTF-8 text resource whose pages are separated by a form feed ('\f') */
public final class TextLoader {
	
	private TextLoader() {}
	
	public static String[] load(String path) {
		Vector pages = new Vector();
		StringBuffer page = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(GameCanvas.openResource(path.getClass(), path), "UTF-8");
			int ch;
			while ((ch = reader.read()) != -1) {
				if (ch == '\f') {
					pages.addElement(page.toString());
					page.setLength(0);
				} else {
					page.append((char)ch);
				}
			}
			reader.close();
		} catch (Exception ex) {
			System.out.println("read text error: " + ex + " " + path);
		}
		// The text after the last form feed is always added, so n separators give n+1 pages. An
		// empty or unreadable resource gives one empty page.
		pages.addElement(page.toString());
		String[] result = new String[pages.size()];
		pages.copyInto(result);
		return result;
	}
}
