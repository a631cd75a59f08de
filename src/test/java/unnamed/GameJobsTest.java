package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.call;
import static unnamed.GameDriver.flag;
import static unnamed.GameDriver.get;
import static unnamed.GameDriver.ints;
import static unnamed.GameDriver.num;
import static unnamed.GameDriver.set;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** One test a job of the game (shared/JOBS.md), run inside MicroEmulator. */
public class GameJobsTest {

	/** The ranking row holding the score. */
	private static int[] row(int[] table, int score) {
		// The table is rows of three ints, and the score is the middle one.
		for (int i = 0; i < table.length; i += 3)
			if (table[i + 1] == score)
				return new int[] { table[i], table[i + 1], table[i + 2] };
		return null;
	}

	@Test
	public void realStartEndsAtTheLicenceCheckWithoutTheBundle() throws Exception {
		final MIDlet[] destroyed = new MIDlet[1];
		LoggerAppender appender = new LoggerAppender() {
			public void append(LoggingEvent event) {
				MIDlet current = MIDletBridge.getCurrentMIDlet();
				// Only the real GameMIDlet's destruction counts, not a test MIDlet's.
				if ("notifyDestroyed".equals(event.getMessage()) && current.getClass().getName().equals("Game.GameMIDlet"))
					destroyed[0] = current;
			}
		};
		Logger.addAppender(appender);
		try {
			GameDriver.startMIDlet("Game.GameMIDlet");
			Thread.sleep(500);
		} finally {
			Logger.removeAppender(appender);
		}
		assertNotNull("the splash destroys the MIDlet", destroyed[0]);
		assertNull(get(destroyed[0], "gameCanvas"));
		// No instance remains after the splash fails.
		assertNull(call(destroyed[0].getClass(), "getInstance", new Object[0]));
		// pauseApp must not throw with no canvas.
		call(destroyed[0], "pauseApp", new Object[0]);
	}

	@Test
	public void startGoesThroughLogoAndSoundPromptToTheTitle() throws Exception {
		GameDriver d = GameDriver.start();
		// The logo comes first, in mode 3.
		assertEquals(3, d.mode());
		// The left soft key (-6) answers the prompt with sound on.
		d.toTitle(-6);
		assertTrue(flag(d.canvas.getClass(), "soundOn"));
		assertNotNull("the cover is loaded", get(get(d.canvas, "stage"), "table"));
		d.frames(40);
		assertEquals(14, d.mode());
	}

	@Test
	public void firstRunPlaysTheTrialFightOnceAndRemembersIt() throws Exception {
		GameDriver d = GameDriver.start().toTitle(-7);
		// A fresh record store has slot 2 at 1, meaning the trial fight is pending.
		assertEquals(1, ((Integer) call(d.state(), "getSaveValue", new Object[] { new Integer(2) })).intValue());
		d.press(53);
		// Mode 23 is the trial fight instead of the menu.
		assertEquals(23, d.mode());
		d.untilFight();
		assertEquals(4, num(d.state(), "stageMode"));
		d.winRound();
		assertTrue(d.untilMode(5));

		// The record stores survive the restart, so slot 2 now reads 0 and the trial is skipped.
		d = d.restart().toTitle(-7);
		assertEquals(0, ((Integer) call(d.state(), "getSaveValue", new Object[] { new Integer(2) })).intValue());
		d.press(53);
		assertTrue(d.mode() != 23);
		assertTrue(d.untilMode(5));
	}

	@Test
	public void arcadeWinsAMatchThenTheLastOneShowsTheHiddenRoleAndRanking() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.menu(0);
		assertTrue(d.untilMode(2));
		d.press(54);
		// One step right, then confirm. The player hero ends up as index 4.
		d.press(53);
		d.untilFight();
		Object stats = get(d.state(), "playerStats");
		int[] order = (int[]) get(stats, "order");
		assertEquals(7, order.length);
		// Seven opponents in all, and the seventh is always hero 6.
		assertEquals(6, order[6]);
		assertEquals(order[0], num(d.state(), "rightHeroIndex"));
		assertEquals(4, num(d.state(), "leftHeroIndex"));

		d.winRound();
		assertEquals(1, num(stats, "leftWins"));
		// Two round wins take the match. leftWins resets and orderIndex moves to the next
		// opponent.
		d.winRound();
		d.untilFight();
		assertEquals(1, num(stats, "orderIndex"));
		assertEquals(order[1], num(d.state(), "rightHeroIndex"));
		assertTrue(num(d.state(), "score") >= 4000);
		assertEquals(0, num(stats, "leftWins"));

		set(stats, "orderIndex", new Integer(6));
		d.winRound();
		d.winRound();
		// Mode 16 shows the hidden role, and 53 goes on to the ranking in mode 20.
		assertTrue(d.untilMode(16));
		int score = num(d.state(), "score");
		d.press(53);
		assertTrue(d.untilMode(20));
		int[][] scores = (int[][]) get(d.canvas, "highScores");
		assertArrayEquals(new int[] { 4, score, 2 }, row(scores[0], score));
	}

	@Test
	public void survivalCarriesHealthOverUntilALossThenEndsInTheKeptRanking() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(1);
		set(d.fighter(0), "health", new Integer(50));
		d.winRound();
		d.untilFight();
		assertEquals(70, num(d.fighter(0), "health"));
		assertEquals(1, num(get(d.state(), "playerStats"), "orderIndex"));

		d.loseRound();
		// screenState 9 follows a loss, which ends the run.
		assertEquals(9, num(d.state(), "screenState"));
		int score = num(d.state(), "score");
		assertTrue(d.untilMode(20));

		d = d.restart().toMenu();
		d.menu(4);
		assertTrue(d.untilMode(20));
		// Tab 1 keeps the row after a restart.
		assertArrayEquals(new int[] { 0, score, 1 }, row(((int[][]) get(d.canvas, "highScores"))[1], score));
	}

	@Test
	public void quickMatchAgainstARandomOpponentReturnsToHeroSelect() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(2);
		assertEquals(2, num(d.state(), "stageMode"));
		// A quick match does not shuffle the opponent order.
		assertFalse(flag(get(d.state(), "playerStats"), "shuffled"));
		d.winRound();
		d.winRound();
		assertTrue(d.untilMode(2));
		assertEquals(1, num(d.state(), "screenState"));
	}

	@Test
	public void practiceRefillsHealthKeepsPowerFullAndNeverKnocksOut() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(3);
		Object him = d.fighter(1);
		set(him, "frozen", Boolean.TRUE);
		for (int i = 0; i < 600 && num(him, "health") > 0; i++) {
			// Each time he is in reach, health is cut to 3 and phase is reset, so the next hit
			// drops him to 0.
			if (Math.abs(num(him, "posX") - num(d.fighter(0), "posX")) >> 10 <= 35 && num(him, "health") > 3) {
				set(him, "health", new Integer(3));
				set(him, "phase", new Integer(0));
				set(him, "phaseTimer", new Integer(0));
			}
			d.strike();
		}
		assertEquals(0, num(him, "health"));
		// Power stage 5 is the full bar.
		assertEquals(5, num(d.fighter(0), "stage"));
		d.frames(80);
		assertFalse(flag(d.state(), "outroActive"));
		// After 80 frames health is refilled and no knock-out has begun.
		assertTrue(num(him, "health") > 0);
	}

	@Test
	public void fightingMovesHitsFillsPowerBreaksArmourAndKnocksOut() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(2);
		Object me = d.fighter(0), him = d.fighter(1);
		set(him, "frozen", Boolean.TRUE);
		int x = num(me, "posX");
		call(d.canvas, "keyPressed", new Object[] { new Integer(54) });
		d.frames(5);
		call(d.canvas, "keyReleased", new Object[] { new Integer(54) });
		assertTrue("walks", num(me, "posX") > x);
		d.press(50);
		assertEquals("jumps", 8, num(me, "currentState"));
		d.frames(30);
		assertTrue(flag(me, "landed"));

		set(him, "health", new Integer(51));
		set(me, "progress", new Integer(90));
		// 51 less one 3-point hit leaves 48, just under half. Power at 90 plus one hit fills a
		// bar.
		for (int i = 0; i < 300 && num(him, "health") == 51; i++)
			d.strike();
		assertEquals("a hit takes 3", 48, num(him, "health"));
		assertEquals("a full bar", 1, num(me, "stage"));
		assertTrue("the armour breaks below half", flag(him, "guarded"));
		assertTrue("the combo counter", num(me, "lifeTime") >= 1);
		d.frames(20);
		// Key 57 uses skill 9.
		d.press(57);
		assertEquals("skill 9 uses a bar", 0, num(me, "stage"));
		assertEquals(10, num(me, "currentState"));
		d.frames(20);

		d.winRound();
		assertEquals(1, num(get(d.state(), "playerStats"), "leftWins"));
	}

	@Test
	public void skillSevenThrowsAProjectileThatFliesLevelIntoTheOpponent() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(2);
		Object me = d.fighter(0), him = d.fighter(1);
		assertTrue("a hero whose skill 7 throws", num(me, "type") >= 1 && num(me, "type") <= 5);
		set(him, "frozen", Boolean.TRUE);
		set(him, "posX", new Integer(num(me, "posX") + (100 << 10)));
		d.press(55);
		for (int i = 0; i < 40 && num(him, "health") == 100; i++)
			d.frame();
		assertTrue("the projectile reaches the opponent", num(him, "health") < 100);

		set(me, "posX", new Integer(230 << 10));
		set(him, "posX", new Integer(70 << 10));
		set(him, "invulnerableTicks", new Integer(1000));
		Object camera = get(d.type("unnamed.TileMap"), "camera");
		// Wait for the player to stand idle with the camera at x 30.
		for (int i = 0; i < 100 && (num(me, "currentState") != 0 || ((Integer) call(camera, "getX", new Object[0])).intValue() != 30); i++)
			d.frame();
		d.press(55);
		d.frames(60);
		assertEquals("thrown off the map's edge, it frees its place once", 0, num(me, "armor"));
	}

	@Test
	public void battleCanBePausedAndItsMenuLeadsToHelpAndTheMainMenu() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.battle(3);
		d.press(-6);
		assertEquals(6, d.mode());
		d.press(-7);
		assertEquals(2, d.mode());
		d.press(-7);
		assertEquals(2, num(d.state(), "screenState"));
		d.press(56);
		d.press(56);
		d.press(53);
		assertTrue(d.untilMode(7));
		d.press(-7);
		assertEquals(2, d.mode());
		d.press(50);
		d.press(53);
		call(d.midlet, "pauseApp", new Object[0]);
		set(d.canvas, "loadProgress", new Integer(155));
		for (int i = 0; i < 200 && d.mode() == 6 && num(d.canvas, "savedMode") != 5; i++)
			Thread.sleep(10);
		// The game stays paused instead of returning to the menu in mode 5.
		assertTrue("hidden as the loading bar fills, it stays paused", d.untilMode(6));
		d.press(-7);
		assertEquals(5, d.mode());
	}

	@Test
	public void rankingShowsTwoTabsOfFiveRowsKeptInRecordStores() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.menu(4);
		assertTrue(d.untilMode(20));
		int[][] scores = (int[][]) get(d.canvas, "highScores");
		assertEquals(3, scores.length);
		// Five rows of three ints give 15.
		assertEquals(15, scores[0].length);
		assertEquals(5000, scores[0][1]);
		d.press(54);
		assertEquals(1, num(d.canvas, "rankTab"));
		d.press(54);
		assertEquals(0, num(d.canvas, "rankTab"));
		// Read the "survive" record store directly, not through the canvas.
		Object saver = d.type("unnamed.RecordSaver").getConstructor(new Class[] { String.class }).newInstance(new Object[] { "survive" });
		call(saver, "load", new Object[0]);
		assertEquals(4000, ((int[]) call(saver, "getInts", new Object[0]))[4]);
		d.backToMenu(4);
	}

	@Test
	public void optionsSetDifficultyWithinItsRangeAndSwitchTheSound() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		Class engine = d.canvas.getClass();
		d.menu(5);
		assertTrue(d.untilMode(15));
		d.press(54);
		d.press(54);
		assertEquals(2, num(d.type("unnamed.GameCanvas"), "difficulty"));
		// Four presses left from 2 stop at 0.
		for (int i = 0; i < 4; i++)
			d.press(52);
		assertEquals(0, num(d.type("unnamed.GameCanvas"), "difficulty"));
		d.press(56);
		d.press(54);
		assertTrue(flag(engine, "soundOn"));
		d.press(52);
		assertFalse(flag(engine, "soundOn"));
		d.backToMenu(5);
	}

	@Test
	public void helpAndAboutShowTheirPagesAndGoBack() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.menu(6);
		assertTrue(d.untilMode(7));
		Object panel = get(d.canvas, "infoPanel");
		String[] lines = (String[]) get(panel, "lines");
		assertEquals("操作说明", lines[0]);
		d.backToMenu(6);

		d.menu(7);
		assertTrue(d.untilMode(8));
		assertEquals("三国格斗", ((String[]) get(get(d.canvas, "infoPanel"), "lines"))[0]);
		d.backToMenu(7);
	}

	@Test
	public void exitDestroysTheMIDlet() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		d.menu(8);
		// Wait up to 100 x 20 ms, about 2 s, for the MIDlet to leave.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == d.midlet; i++)
			Thread.sleep(20);
		assertNull(MIDletBridge.getMIDletContext(d.midlet));
	}

	@Test
	public void musicLoadsTheMenuAndBattleSongsWhileSoundIsOn() throws Exception {
		GameDriver d = GameDriver.start().toTitle(-6);
		Class player = d.type("unnamed.MidiPlayer");
		for (int i = 0; i < 100 && (num(player, "currentSong") != 0 || flag(player, "transitioning")); i++) {
			d.frame();
			Thread.sleep(20);
		}
		assertEquals(0, num(player, "currentSong"));
		assertNotNull(get(get(player, "instance"), "player"));
		call(d.state(), "setSaveValue", ints(2, 0));
		d.press(53);
		d.battle(2);
		for (int i = 0; i < 100 && (num(player, "currentSong") != 1 || flag(player, "transitioning")); i++) {
			d.frame();
			Thread.sleep(20);
		}
		assertEquals(1, num(player, "currentSong"));
		assertTrue(((Boolean) call(get(player, "instance"), "isPlaying", new Object[0])).booleanValue());
	}

	@Test
	public void sdkResultCallbackGoesToTheMainMenuOrStartsABattle() throws Exception {
		GameDriver d = GameDriver.start().toMenu();
		// Move off item 0 so the reset to item 0 shows.
		d.press(56);
		Object screen = d.type("unnamed.GameScreen").newInstance();
		set(screen, "result", new Integer(4));
		call(d.canvas, "onMatchEnd", new Object[] { screen });
		assertTrue(d.untilMode(5));
		assertEquals(0, num(d.canvas, "selectedIndex"));
		String[] texts = (String[]) get(d.canvas, "descriptions");
		// The marquee width is taken from item 0's text.
		assertEquals("the marquee wraps after item 0's text", ((Font) get(d.canvas.getClass(), "font")).stringWidth(texts[0]), num(d.canvas, "textWidth"));

		set(screen, "result", new Integer(3));
		call(d.canvas, "onMatchEnd", new Object[] { screen });
		// Result 3 clears the menu texts and goes to hero select.
		assertNull(get(d.canvas, "descriptions"));
		assertTrue(d.untilMode(2));
		assertEquals(1, num(d.state(), "screenState"));
		d.press(53);
		d.untilFight();
	}
}
