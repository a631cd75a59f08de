package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.call;
import static unnamed.GameDriver.flag;
import static unnamed.GameDriver.get;
import static unnamed.GameDriver.ints;
import static unnamed.GameDriver.num;
import static unnamed.GameDriver.set;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the classes of one game started inside MicroEmulator. */
public class GameRulesTest {

	/**
	 * One game is started once for the whole class, so every test shares its state and classes;
	 * the tests that change shared fields put them back or overwrite them first.
	 */
	private static GameDriver game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = GameDriver.start();
	}

	private static int[] sorted(int[] values) {
		// Works on a copy so the caller's array keeps its order; comparing sorted arrays checks
		// which opponents appear, ignoring their order.
		int[] copy = (int[]) values.clone();
		Arrays.sort(copy);
		return copy;
	}

	@Test
	public void shuffleOrderSetsTheOpponentsOfEachMode() throws Exception {
		Object stats = game.type("unnamed.ShuffleOrder").newInstance();
		set(game.state(), "score", new Integer(500));
		set(stats, "leftWins", new Integer(1));
		// The order is shuffled, so it is drawn 20 times; each draw must still be a permutation of
		// 0..6 with hero 6 last.
		for (int n = 0; n < 20; n++) {
			call(stats, "setMode", ints(0, 3));
			int[] order = (int[]) get(stats, "order");
			assertEquals("the last opponent is always hero 6", 6, order[6]);
			assertArrayEquals("seven different opponents", new int[] { 0, 1, 2, 3, 4, 5, 6 }, sorted(order));
		}
		// Mode 0 resets the wins and score, which is why they are set to 1 and 500 beforehand.
		assertTrue(flag(stats, "shuffled"));
		assertEquals(0, num(stats, "leftWins"));
		assertEquals(0, num(game.state(), "score"));

		call(stats, "setMode", ints(1, 0));
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, (int[]) get(stats, "order"));
		assertTrue(flag(stats, "shuffled"));
		call(stats, "setMode", ints(2, 0));
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, (int[]) get(stats, "order"));
		// Only mode 2 clears the flag; after mode 1 it is still set from mode 0.
		assertFalse(flag(stats, "shuffled"));
		call(stats, "setMode", ints(4, 0));
		assertArrayEquals(new int[] { 4 }, (int[]) get(stats, "order"));

		// With mode -1 the second argument picks the set of opponents; for example depth 1 gives
		// heroes 2, 3, 4 and 5 in any order.
		int[][] byDepth = { { 2, 3, 4, 5 }, { 0, 1, 4, 5 }, { 2, 3, 0, 1 }, { 2, 3, 4, 5, 0, 1 } };
		int[] depths = { 1, 3, 5, 6 };
		for (int i = 0; i < depths.length; i++) {
			call(stats, "setMode", ints(-1, depths[i]));
			assertArrayEquals(sorted(byDepth[i]), sorted((int[]) get(stats, "order")));
		}
	}

	@Test
	public void shuffleOrderTickCountsRoundWinsPerMode() throws Exception {
		Object state = game.state();
		Object stats = game.type("unnamed.ShuffleOrder").newInstance();
		call(stats, "setMode", ints(0, 0));
		set(state, "stageMode", new Integer(0));
		// tick gives -1 while no side has two wins, 1 when the right side has two, and 0 when the
		// left side has two and the index advances.
		assertEquals(-1, ((Integer) call(stats, "tick", new Object[0])).intValue());
		set(stats, "leftWins", new Integer(1));
		assertEquals("two wins take a match", -1, ((Integer) call(stats, "tick", new Object[0])).intValue());
		set(stats, "rightWins", new Integer(2));
		assertEquals(1, ((Integer) call(stats, "tick", new Object[0])).intValue());
		set(stats, "leftWins", new Integer(2));
		// With both sides at two wins, the left side's win is the one reported.
		assertEquals(0, ((Integer) call(stats, "tick", new Object[0])).intValue());
		assertEquals(1, num(stats, "orderIndex"));
		set(stats, "orderIndex", new Integer(6));
		// A left win at index 6, the last opponent, gives 2 instead of 0.
		assertEquals("the last opponent won", 2, ((Integer) call(stats, "tick", new Object[0])).intValue());

		set(state, "stageMode", new Integer(1));
		set(stats, "orderIndex", new Integer(0));
		set(stats, "leftWins", new Integer(1));
		set(stats, "rightWins", new Integer(0));
		assertEquals("one win in survival", 0, ((Integer) call(stats, "tick", new Object[0])).intValue());
		assertEquals(1, num(stats, "orderIndex"));

		set(state, "stageMode", new Integer(4));
		set(stats, "leftWins", new Integer(2));
		// Mode 4 reports the win but keeps the index, since its order holds a single opponent.
		assertEquals(0, ((Integer) call(stats, "tick", new Object[0])).intValue());
		assertEquals("the trial fight has no next opponent", 1, num(stats, "orderIndex"));
	}

	@Test
	public void collisionNeedsTheAttackBoxOverAnOpenBodyBox() throws Exception {
		Class engine = game.canvas.getClass();
		Class manager = game.type("unnamed.SpriteManager");
		Object a = call(manager, "createSprite", new Object[] { new Integer(0) });
		Object b = call(manager, "createSprite", new Object[] { new Integer(1) });
		call(a, "setAnimation", new Object[] { new Integer(2), Boolean.TRUE, Boolean.FALSE });
		call(b, "setAnimation", new Object[] { new Integer(0), Boolean.TRUE, Boolean.TRUE });
		set(a, "posX", new Integer(100 << 10));
		set(a, "posY", new Integer(175 << 10));
		set(b, "posY", new Integer(175 << 10));
		Object[] ab = { a, b };

		set(b, "posX", new Integer(70 << 10));
		assertTrue("in front", ((Boolean) call(engine, "collidesWith", ab)).booleanValue());
		// The hit point lies between the two sprites, left of the attacker at 100.
		assertTrue(num(engine, "collisionX") < 100);
		assertFalse("bodies never attack", ((Boolean) call(engine, "collidesWith", new Object[] { b, a })).booleanValue());
		set(a, "directed", Boolean.TRUE);
		assertFalse("facing away", ((Boolean) call(engine, "collidesWith", ab)).booleanValue());
		set(b, "posX", new Integer(130 << 10));
		assertTrue("mirrored to the right", ((Boolean) call(engine, "collidesWith", ab)).booleanValue());
		set(b, "invulnerableTicks", new Integer(1));
		assertFalse(((Boolean) call(engine, "collidesWith", ab)).booleanValue());
		set(b, "invulnerableTicks", new Integer(0));
		set(b, "dead", Boolean.TRUE);
		assertFalse(((Boolean) call(engine, "collidesWith", ab)).booleanValue());
		set(b, "dead", Boolean.FALSE);
		set(a, "hit", Boolean.TRUE);
		assertFalse("one hit an attack", ((Boolean) call(engine, "collidesWith", ab)).booleanValue());
	}

	/**
	 * The eight values are the two rectangles' corners in the order the cases below use.
	 */
	private static boolean overlap(int[] r) throws Exception {
		Object[] args = new Object[8];
		for (int i = 0; i < 8; i++)
			args[i] = new Integer(r[i]);
		return ((Boolean) call(game.canvas.getClass(), "rectsOverlap", args)).booleanValue();
	}

	@Test
	public void rectanglesOverlapByMoreThanAnEdge() throws Exception {
		assertTrue(overlap(new int[] { 0, 0, 10, 10, 5, 5, 15, 15 }));
		assertFalse("sharing an edge", overlap(new int[] { 0, 0, 10, 10, 10, 0, 20, 10 }));
		// Overlapping by one pixel (10 - 9) does not count; two pixels (10 - 8) does.
		assertFalse("one pixel in", overlap(new int[] { 0, 0, 10, 10, 9, 0, 20, 10 }));
		assertTrue(overlap(new int[] { 0, 0, 10, 10, 8, 0, 20, 10 }));
		assertFalse("apart", overlap(new int[] { 0, 0, 10, 10, 0, 30, 10, 40 }));
	}

	@Test
	public void keyRingBuffersKeepTheLastFourKeysOfEachKind() throws Exception {
		Class engine = game.canvas.getClass();
		call(engine, "clearKeyBuffers", new Object[0]);
		// Six keys are pushed into a four-slot ring, so keys 1 and 2 are lost and 3..6 come out
		// oldest first; an empty ring gives 0.
		for (int key = 1; key <= 6; key++)
			call(engine, "pushKey", ints(0, key));
		call(engine, "pushKey", ints(1, 9));
		int[] read = new int[5];
		for (int i = 0; i < read.length; i++)
			read[i] = ((Integer) call(engine, "popKey", new Object[] { new Integer(0) })).intValue();
		assertArrayEquals(new int[] { 3, 4, 5, 6, 0 }, read);
		assertEquals(9, ((Integer) call(engine, "popKey", new Object[] { new Integer(1) })).intValue());
		call(engine, "pushKey", ints(0, 5));
		call(engine, "clearKeyBuffers", new Object[0]);
		assertEquals(0, ((Integer) call(engine, "popKey", new Object[] { new Integer(0) })).intValue());
	}

	@Test
	public void insertScoreKeepsEachTableSortedAndDropsTheLowest() throws Exception {
		// Five entries of three ints each, sorted by the middle value, highest first.
		int[][] scores = { { 6, 5000, 5, 0, 4000, 4, 1, 3000, 3, 2, 2000, 2, 3, 1000, 1 } };
		set(game.canvas, "highScores", scores);
		Object[] entry = { new int[] { 4, 3000, 7 }, new Integer(0) };
		assertTrue(((Boolean) call(game.canvas, "insertScore", entry)).booleanValue());
		// An equal score goes after the entries already holding it, and the last entry falls off.
		assertArrayEquals(new int[] { 6, 5000, 5, 0, 4000, 4, 1, 3000, 3, 4, 3000, 7, 2, 2000, 2 }, scores[0]);
		assertTrue(((Boolean) call(game.canvas, "insertScore", new Object[] { new int[] { 5, 9000, 9 }, new Integer(0) })).booleanValue());
		assertArrayEquals(new int[] { 5, 9000, 9, 6, 5000, 5, 0, 4000, 4, 1, 3000, 3, 4, 3000, 7 }, scores[0]);
		// A score that ties the lowest entry would land after it, so it is not stored and false is
		// returned.
		assertFalse(((Boolean) call(game.canvas, "insertScore", new Object[] { new int[] { 1, 3000, 1 }, new Integer(0) })).booleanValue());
	}

	@Test
	public void recordSaverWritesIntsLowByteFirstAndReadsThemBack() throws Exception {
		// The last two arguments are the start and the length; the bytes are read lowest first, so
		// 78 56 34 12 gives 0x12345678.
		assertEquals(0x12345678, ByteUtils.toInt(new byte[] { 0, 0x78, 0x56, 0x34, 0x12 }, 1, 4));
		assertEquals(-2, ByteUtils.toInt(new byte[] { (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff }, 0, 4));
		assertEquals(0x0102, ByteUtils.toInt(new byte[] { 2, 1 }, 0, 2));

		Class saver = game.type("unnamed.RecordSaver");
		Object out = saver.getConstructor(new Class[] { String.class }).newInstance(new Object[] { "rules" });
		int[] values = { -1, Integer.MAX_VALUE, 258, Integer.MIN_VALUE };
		call(out, "setInts", new Object[] { values });
		call(out, "save", new Object[0]);
		call(out, "setInts", new Object[] { new int[] { 7 } });
		call(out, "save", new Object[0]);
		// Both savers use the record name "rules", so the second sees what the first saved, but
		// only after load.
		Object in = saver.getConstructor(new Class[] { String.class }).newInstance(new Object[] { "rules" });
		assertNull(call(in, "getInts", new Object[0]));
		call(in, "load", new Object[0]);
		assertArrayEquals("a save replaces the record", new int[] { 7 }, (int[]) call(in, "getInts", new Object[0]));
		call(out, "setInts", new Object[] { values });
		call(out, "save", new Object[0]);
		call(in, "load", new Object[0]);
		assertArrayEquals(values, (int[]) call(in, "getInts", new Object[0]));
	}

	@Test
	public void textLoaderSplitsTheInfoIntoHelpAndAboutPages() throws Exception {
		String[] pages = (String[]) call(game.type("unnamed.TextLoader"), "load", new Object[] { "/info" });
		assertEquals(2, pages.length);
		assertTrue(pages[0].startsWith("操作说明\r\n"));
		// Each page keeps its own trailing line break.
		assertTrue(pages[0].endsWith("\r\n"));
		assertTrue(pages[1].startsWith("三国格斗\r\n"));
	}

	private static Object layout(String text, boolean scrollable) throws Exception {
		Object panel = game.type("unnamed.ScrollText").newInstance();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The panel is 100 by 60 pixels at (8, 40).
		call(panel, "layout", new Object[] { new Integer(8), new Integer(40), new Integer(100), new Integer(60), font, text,
				new Integer(0xffffff), Boolean.valueOf(scrollable), Boolean.TRUE });
		return panel;
	}

	@Test
	public void scrollTextWrapsAtBreaksAndWidthAndScrollsWithinItsText() throws Exception {
		StringBuffer text = new StringBuffer("一\r\n");
		for (int i = 0; i < 60; i++)
			text.append('字');
		Object panel = layout(text.toString() + "\r\n二\r\n", true);
		String[] lines = (String[]) get(panel, "lines");
		assertEquals("一", lines[0]);
		assertEquals("二", lines[lines.length - 1]);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuffer joined = new StringBuffer();
		for (int i = 1; i < lines.length - 1; i++) {
			assertTrue(font.stringWidth(lines[i]) <= num(panel, "wrapWidth"));
			joined.append(lines[i]);
		}
		// Joining the wrapped lines gives back the 60 characters exactly, so wrapping neither
		// drops nor repeats one; substring(3) skips the first line and its break.
		assertEquals(text.toString().substring(3), joined.toString());

		int top = num(panel, "textY");
		call(panel, "handleKey", new Object[] { new Integer(1) });
		assertEquals("already at the top", top, num(panel, "textY"));
		for (int i = 0; i < 100; i++)
			call(panel, "handleKey", new Object[] { new Integer(2) });
		assertTrue(num(panel, "textY") < top);
		// Scrolling stops once the offset reaches the text height, overshooting by less than one
		// step.
		assertTrue(num(panel, "scrollOffset") >= num(panel, "totalHeight"));
		assertTrue(num(panel, "scrollOffset") < num(panel, "totalHeight") + num(panel, "scrollStep"));

		Object fixed = layout(text.toString(), false);
		call(fixed, "handleKey", new Object[] { new Integer(2) });
		assertEquals(top, num(fixed, "textY"));
	}

	@Test
	public void scrollerMovesTowardsItsTargetWithinItsBounds() {
		Scroller camera = new Scroller(0, 56, 240, 255, 120, 204);
		camera.setBounds(0, 0, 480, 256);
		camera.setTargetX(1000, 5, 10, false);
		// update returns true on arrival; until then x never leaves the range allowed by the
		// bounds.
		for (int i = 0; i < 100 && !camera.update(); i++)
			assertTrue(camera.getX() <= 240);
		assertEquals(240, camera.getX());
		camera.setTargetX(-50, 5, 10, false);
		for (int i = 0; i < 100 && !camera.update(); i++)
			assertTrue(camera.getX() >= 0);
		assertEquals(0, camera.getX());
		// With the last argument true the move completes in a single update; target x 300 settles
		// at 180 and target y 175 at 0.
		camera.setTargetX(300, 0, 0, true);
		camera.setTargetY(175, 0, 0, true);
		assertTrue(camera.update());
		assertEquals(180, camera.getX());
		assertEquals(0, camera.getY());
	}

	@Test
	public void aHeroesOwnStrikeDealsItsOwnDamage() throws Exception {
		Object fighter = call(game.type("unnamed.SpriteManager"), "createSprite", new Object[] { new Integer(1) });
		call(fighter, "setAnimation", new Object[] { new Integer(12), Boolean.TRUE, Boolean.FALSE });
		assertEquals(10, ((Integer) call(fighter, "getLayer", new Object[0])).intValue());
		call(fighter, "setAnimation", new Object[] { new Integer(2), Boolean.TRUE, Boolean.FALSE });
		assertEquals(3, ((Integer) call(fighter, "getLayer", new Object[0])).intValue());
	}

	@Test
	public void theAiWalkingUpToABusyOpponentGuardsAgainstHisCounter() throws Exception {
		Class manager = game.type("unnamed.SpriteManager");
		Object me = call(manager, "createSprite", new Object[] { new Integer(0) });
		Object him = call(manager, "createSprite", new Object[] { new Integer(1) });
		Object[] units = (Object[]) get(game.state(), "units");
		Object[] fight = (Object[]) Array.newInstance(me.getClass(), 2);
		fight[0] = me;
		fight[1] = him;
		set(game.state(), "units", fight);
		int[] keyStates = (int[]) get(game.canvas, "keyStates");
		// Shared key states and units are changed for this test and restored in the finally block
		// so later tests see the game as started.
		keyStates[2] = 3;
		keyStates[3] = 4;
		try {
			set(me, "posX", new Integer(100 << 10));
			set(him, "posX", new Integer(130 << 10));
			set(me, "armor", new Integer(1));
			// Repeated 20 times because the plan may vary between calls; every call must give
			// state 14.
			for (int i = 0; i < 20; i++) {
				call(him, "onHurt", new Object[] { new Integer(1) });
				call(him, "planNormal", new Object[0]);
				assertEquals(14, num(him, "currentState"));
			}
		} finally {
			keyStates[2] = keyStates[3] = 0;
			set(game.state(), "units", units);
		}
	}

	@Test
	public void spriteManagerKeepsEachTypeOnItsOwnPage() throws Exception {
		Object bank = game.type("unnamed.SpriteManager").newInstance();
		assertNull("never preloaded", call(bank, "acquire", new Object[] { new Integer(26) }));
		call(bank, "preload", ints(25, 2));
		// Preloading the same type twice, then another type on the same page, must not evict type
		// 26.
		call(bank, "preload", ints(25, 2));
		call(bank, "preload", ints(26, 2));
		assertEquals("a mirror match of hero 6 keeps its shadows", 26, num(call(bank, "acquire", new Object[] { new Integer(26) }), "type"));
	}

	@Test
	public void scrollTextDrawsOnTheGraphicsOfEachPaint() throws Exception {
		Object panel = layout("one two three\r\n", true);
		// Drawn twice, each time on a new image, so the second paint also uses the Graphics it is
		// given; any non-black pixel in the panel area counts.
		for (int n = 0; n < 2; n++) {
			Image screen = Image.createImage(240, 320);
			Graphics g = screen.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			call(panel, "drawText", new Object[] { g });
			int[] text = new int[96 * 60];
			screen.getRGB(text, 0, 96, 8, 40, 96, 60);
			boolean drawn = false;
			for (int i = 0; i < text.length; i++)
				drawn |= (text[i] & 0xffffff) != 0;
			assertTrue("paint " + n, drawn);
		}
	}

	@Test
	public void theAiActsMoreOftenOnHigherDifficulty() throws Exception {
		Class fighter = game.type("unnamed.Fighter");
		Class canvas = game.type("unnamed.GameCanvas");
		int[] acts = new int[3];
		// Only levels 0 and 2 are sampled; with 20000 rolls the bounds allow about 5 to 9 percent
		// and 13 to 17 percent.
		for (int level = 0; level < 3; level += 2) {
			set(canvas, "difficulty", new Integer(level));
			for (int i = 0; i < 20000; i++)
				if (((Boolean) call(fighter, "rollChance", new Object[0])).booleanValue())
					acts[level]++;
		}
		assertTrue(acts[0] > 1000 && acts[0] < 1800);
		assertTrue(acts[2] > 2600 && acts[2] < 3400);
	}
}
