/*
 * Runs in two roles that share static state. As a splash, it decrypts and verifies a bundled
 * resource and shows its image for a fixed number of shown frames. It then raises unlockLevel and
 * hands control to the MIDlet hooks, and the static helpers return real results only after that
 * point. As the battle controller, paint(SpriteRenderer, Graphics) and updateFrame dispatch on
 * screenState across the hero-select grid, the battle with its intro, outro and transition, the
 * in-battle menu and the end screen. endTransition picks the next screen from endResult, and
 * RecordSaver keeps persistent ints.
 */
package unnamed;

import Game.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Each row is one stage: entry 0 goes to tileMap.load as the map file and the remaining
	 * entries become its tile image list in prepareBattle.
	 */
	public static final String[][] BACKGROUND_PATHS = { { "/Background/changbanpo.bin", "/Background/changbanpo.png",
			"/Background/changbanpoqizhi.png" }, { "/Background/chibi.bin", "/Background/chibi.png", "/Background/chibi.png" },
			{ "/Background/shinei.bin", "/Background/shinei.png", "/Background/shinei.png" } };

	/**
	 * Static and shared by every instance; the battle-start methods force it back to 1 whenever
	 * stageMode is 3.
	 */
	public static int difficulty = 1;

	/**
	 * Counts how many stringTable entries paint has passed through unscrambleString; it advances
	 * by one per splash repaint and stops at 20.
	 */
	private int paintedStringCount = 0;
	/**
	 * Target length of one splash frame in ms; run sleeps away whatever part of it the frame did
	 * not use.
	 */
	private int frameMillis;
	/**
	 * Splash budget in simulated ms: with 64 ms frames, 2048 ends the loop after 32 shown frames.
	 */
	private long maxRunMillis;
	/**
	 * Simulated splash time, advanced only while the canvas is shown; the checkChecksum methods
	 * also subtract it from their hash.
	 */
	private static long runid;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * The tag value that byte 0 of a packed bundle must carry before unpackVerified accepts it.
	 */
	private byte keyByte = 2;
	/**
	 * RC4 permutation; rc4Init rebuilds it and each rc4Crypt call keeps mutating it.
	 */
	private final byte[] rc4State = new byte[256];
	/**
	 * rc4I and rc4J persist between rc4Crypt calls, so consecutive calls continue one keystream
	 * instead of restarting it.
	 */
	private int rc4I;
	private int rc4J;
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	/**
	 * Bit count of the blocks compressed so far, 512 per block; sha1Finish adds the buffered tail
	 * to it.
	 */
	private long sha1Length;
	/**
	 * Number of bytes waiting in sha1Block for a full 64-byte block.
	 */
	private int sha1Pending;
	/**
	 * sha1Finish sets this and sha1Words to null, so sha1Reset must run before another hash
	 * starts.
	 */
	private byte[] sha1Block;
	private int[] sha1Words;
	/**
	 * Static gate: 0 until the splash loop ends, then 1 via incrementUnlock; paint, nowMillis,
	 * openResource and getCurrentDisplayable test it.
	 */
	private static int unlockLevel;
	/**
	 * The expectedChecksum constants are compared with hashString of the matching stringTable
	 * entry minus runid in the checkChecksum methods.
	 */
	private static int expectedChecksum0 = 1331572579;
	private static long expectedChecksum1 = 19526L;
	private static int expectedChecksum2 = 15484806;
	private static long expectedChecksum3 = 154875313L;
	private static int expectedChecksum4 = -1065091951;
	private static long expectedChecksum5 = 19526L;
	private static int expectedChecksum6 = -302347280;
	private static long expectedChecksum7 = -624049017L;
	private static int expectedChecksum8 = 466683098;
	private static long expectedChecksum9 = -1634563036L;
	private static int expectedChecksum10 = -925001499;
	private static long expectedChecksum11 = 748620826L;
	private static int expectedChecksum12 = 1031547196;
	private static long expectedChecksum13 = 3172464L;
	private static int expectedChecksum14 = -72193853;
	private static long expectedChecksum15 = -314904471L;
	private static int expectedChecksum16 = -1065091951;
	private static long expectedChecksum17 = -1738881721L;
	private static int expectedChecksum18 = 3172464;
	private static long expectedChecksum19 = 1771883281L;
	/**
	 * Filled by loadSplashImage with decimal strings of the bundle's first 20 ints, then rewritten
	 * one entry per splash repaint.
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Static buffer for the raw resource; loadSplashImage replaces it with the decrypted bundle
	 * and then drops it.
	 */
	private static byte[] data = new byte[1925];

	// the encrypted splash bundle is read once when the class loads
	static {
		try {
			// Any exception, including a missing resource, is swallowed, so the buffer keeps its
			// zeros; byte 0 then fails the keyByte test and loadSplashImage destroys the MIDlet.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(data);
			in.close();
		} catch (Exception ignored) {
		}
	}

	public SpriteManager imageBank;
	/**
	 * Tracks the opponent order, the round wins of each side, turnCount and the shuffled flag that
	 * the battle and end screens read.
	 */
	public ShuffleOrder playerStats;

	/**
	 * Index 0 is the player's fighter on the left and index 1 the opponent on the right;
	 * prepareBattle fills both.
	 */
	public Fighter[] units;

	/**
	 * Holds a SELECT_ORDER hero value, not a sprite id; prepareBattle converts it with
	 * mapSelectIndex.
	 */
	public int leftHeroIndex;

	public int rightHeroIndex;

	/**
	 * 0 battle, 1 hero select, 2 in-battle menu, 9 end screen; any other value makes paint and
	 * updateFrame do nothing.
	 */
	public byte screenState;

	/**
	 * Read by currentLine, the intro, outro and endTransition; mode 1 carries the hero's health,
	 * power and rage from fight to fight.
	 */
	public int stageMode;

	public int score;

	public int winCount;

	/**
	 * Counts 0 to 3 in advanceEffect and chooses the fill that paintEffectBackground draws.
	 */
	private int effectPhase;

	private int effectOffset;

	public boolean effectActive;

	/**
	 * One flag per side; effectActive stays true while any slot is set.
	 */
	public boolean[] effectSlots;

	/**
	 * Select-grid cell 0..7, laid out in two columns; cell 5 shows a cycling hero instead of a
	 * fixed one.
	 */
	public int menuCursor;

	/**
	 * SELECT_ORDER index that cell 5 is showing; it moves on every frame while the cursor rests
	 * there.
	 */
	public int selectPos;

	private int prevSelectPos;

	/**
	 * Maps grid cell to hero index; cells are painted left/right alternately, two per row.
	 */
	public static final int[] SELECT_ORDER = { 0, 4, 1, 5, 3, 7, 2, 6 };

	public boolean pendingFlag;

	/**
	 * Current stage row from BACKGROUND_PATHS; prepareBattle advances it before loading the map.
	 */
	private String[] currentLines;

	public int backgroundIndex;

	/**
	 * savedHeroHp, savedHeroPower and savedHeroRage copy fighter 0's health, progress and stage in
	 * saveBattleResult; stageMode 1 restores them in setupBattlePositions.
	 */
	public int savedHeroHp;

	public int savedHeroPower;

	public int savedHeroRage;

	/**
	 * The last drawn counts and their strings are cached so paintBattleHud builds a new string
	 * only when a count changes.
	 */
	private int lastLeftCount;

	private String leftCountText;

	private int lastRightCount;

	private String rightCountText;

	/**
	 * The power-bar colours for the five rows; paintBattleHud alternates them with LEFT_COLORS on
	 * even frames while a side has stages, which makes the bar flash.
	 */
	public static final int[] RIGHT_COLORS = { 16763913, 16777077, 16317435, 16777077, 16763913 };

	public static final int[] LEFT_COLORS = { 16625674, 16776777, 16763913, 16750600, 11303732 };

	/**
	 * stateTimer and subTimer are shared frame counters reused by the intro, outro and end screen;
	 * each begin method resets them.
	 */
	public int stateTimer;

	public int subTimer;

	public boolean introActive;

	public boolean outroActive;

	/**
	 * 0 left fighter won, 1 right fighter won, 2 both down; it picks the banner frame and the side
	 * that is credited.
	 */
	public int winnerSide;

	public boolean transitionActive;

	public int transitionType;

	/**
	 * Height of each band in the wipe, growing by one per frame until endTransition fires.
	 */
	private int transitionStep;

	private int transitionStepSize;

	private int transitionSteps;

	/**
	 * Chooses what endTransition does: 0 next round, 1 back to the game, 2 hidden role, 3 end or
	 * main menu, 4 hero select, 5 main menu item.
	 */
	public int endResult;

	public boolean redFlash;

	public boolean flashActive;

	public int flashTick;

	public boolean whiteFlashActive;

	public int whiteFlashTick;

	/**
	 * Row 0..2 of the in-battle menu; updateMenu clamps it to that range.
	 */
	public int menuChoice;

	/**
	 * Three taunts per hero row, indexed by hero and a random variant in getMessage.
	 */
	public static final String[][] MESSAGES = {
			{ "挡我曹魏者死！", "今天就是你的忌日", "独眼更能看清一切" },
			{ "敢挑战我？死吧！", "哇呀呀,拿命来!", "你来就是让我杀的" },
			{ "汝等休得猖狂", "杀你以报我主厚恩", "我要捍卫刘家天下" },
			{ "见识我的手段", "抢钱抢粮抢女人", "杀了你就能走运" },
			{ "看我一招杀了你", "无名之辈也敢叫阵", "快让我斩了吧" },
			{ "你也敢做我的对手", "感受我的气量吧", "吾剑不沾血不回鞘" },
			{ "天地将为我而振颤", "挑战我？不怕死？", "为了貂婵你得死" } };

	private RecordSaver saveStore;

	/**
	 * Frame 0..2 of the stage spinner; both spinners advance the same counter.
	 */
	public int spinnerFrame;

	/**
	 * Top of the scrolling credits text, which starts off-screen at 320 and stops at 45.
	 */
	private int creditsY;

	private String creditsText;

	/**
	 * Builds the battle-controller instance; the splash fields stay unset here, so only the MIDlet
	 * constructor prepares the splash. backgroundIndex starts at 0, so the first prepareBattle
	 * uses stage 1.
	 */
	public GameCanvas() {
		imageBank = new SpriteManager();
		playerStats = new ShuffleOrder();
		units = new Fighter[2];
		leftHeroIndex = 2;
		rightHeroIndex = 5;
		effectSlots = new boolean[2];
		currentLines = BACKGROUND_PATHS[2];
		lastLeftCount = -1;
		leftCountText = "";
		lastRightCount = -1;
		rightCountText = "";
		saveStore = new RecordSaver("sanguosave");
		creditsText = "天下风云话三国，横刀立马，长啸万里江山。今日惜败，何日方能雪前耻？";
	}

	/**
	 * Casts the static midlet to GameMIDlet and calls finishSplash before startGame; run swallows
	 * whatever either call throws, including a failed cast.
	 */
	public void callMidletHooks() throws Exception {
		((GameMIDlet) midlet).finishSplash();
		((GameMIDlet) midlet).startGame();
	}

	/**
	 * Splash loop: a frame is counted only while the canvas is shown, so hidden time does not
	 * shorten the splash. For example, a frame that took 10 ms sleeps the remaining 54 ms, and in
	 * both branches runid grows by exactly frameMillis.
	 */
	public void run() {
		while (runid < maxRunMillis) {
			if (((Displayable) this).isShown()) {
				long millis = System.currentTimeMillis();
				tickEmpty();
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
				int dt = (int) (System.currentTimeMillis() - millis);
				if (dt < frameMillis) {
					try {
						Thread.sleep(frameMillis - dt);
					} catch (Exception ignored) {
					}
					runid += frameMillis;
				} else {
					runid += frameMillis;
				}
			}
		}
		// unlockLevel is raised before the hooks run, so the static gates are already open when
		// the game starts.
		incrementUnlock();
		try {
			callMidletHooks();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The per-frame update slot of the splash loop; the loop runs the same timing whether or not
	 * it does anything.
	 */
	private void tickEmpty() {
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Returns true when hashString of entry 13 minus runid differs from the stored constant; the
	 * int hash is widened to long before the comparison.
	 */
	public static boolean checkChecksum13() {
		return expectedChecksum13 != hashString(stringTable[13]) - runid;
	}

	public static boolean checkChecksum12() {
		return expectedChecksum12 != hashString(stringTable[12]) - runid;
	}

	public static boolean checkChecksum6() {
		return expectedChecksum6 != hashString(stringTable[6]) - runid;
	}

	/**
	 * Splash constructor: it stores the MIDlet statically for the static helpers, decrypts the
	 * bundle at once, and makes the canvas current full-screen, so it must finish before
	 * startThread begins the loop.
	 */
	public GameCanvas(MIDlet gameMidlet) {
		frameMillis = 64;
		maxRunMillis = 2048L;
		runid = 0L;
		midlet = gameMidlet;
		loadSplashImage();
		((Canvas) this).setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	// splash screen shown until the run loop has finished
	public void paint(Graphics g) {
		// While the gate is closed this draws only the splash; once it is open this overload draws
		// nothing and the game draws through paint(SpriteRenderer, Graphics).
		if (unlockLevel < 1) {
			if (paintedStringCount < 20) {
				// All 20 entries need 20 repaints; the 32-frame loop provides more than that.
				stringTable[paintedStringCount] = unscrambleString(stringTable[paintedStringCount]);
				paintedStringCount += 1;
			}
			g.setColor(0x0);
			g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
			g.setColor(0xFFFFFF);
			if (splashImage != null) {
				Image img = splashImage;
				g.setColor(51, 255, 51);
				// Anchor 17 is TOP|HCENTER, so the text is centred on x 120.
				g.drawString("games.example购买分享", 120, 120, 17);
				// Anchor 3 is HCENTER|VCENTER, so the image's centre is placed at the computed
				// point.
				g.drawImage(img, ((Canvas) this).getWidth() / -2, ((Canvas) this).getHeight() / -2, 3);
			}
			return;
		}
	}

	/**
	 * Each char has 1 subtracted and is then XORed with its position, because subtraction binds
	 * tighter than ^. For example, 'b' (98) at position 0 becomes 97, which is 'a'.
	 */
	private String unscrambleString(String enc) {
		char[] chars = new char[enc.length()];
		enc.getChars(0, enc.length(), chars, 0);
		char x = '\0';
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ x++);
		}
		return new String(chars);
	}

	/**
	 * RC4 key schedule: it starts from the identity permutation and swaps each slot with a
	 * key-driven partner. An empty key divides by zero in i % key.length.
	 */
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The whole sum is masked by & 0xFF, so the signed state byte and sign-extended key
			// byte still yield an index from 0 to 255.
			j = j + rc4State[i] + ((int) key[i % key.length]) & 0xFF;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * RC4 keystream: it XORs length bytes from in into out, resuming from the saved indices and
	 * saving them again at the end.
	 */
	private void rc4Crypt(byte[] in, int off, byte[] out, int outOff, int length) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xFF;
			j = j + rc4State[i] & 0xFF;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
			// The signed bytes are summed and then masked, which matches unsigned arithmetic: -1 +
			// 3 = 2, and 255 + 3 = 258 also gives 2 after & 0xFF.
			out[outOff + k] = (byte) (in[off + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xFF]);
		}
		rc4I = i;
		rc4J = j;
	}

	// SHA-1 state; the fifth initial word differs from the standard value
	private final void sha1Reset() {
		// The first four chaining words are the SHA-1 constants written as signed ints.
		sha1H0 = 1732584193;
		sha1H1 = -271733879;
		sha1H2 = -1732584194;
		sha1H3 = 271733878;
		sha1H4 = 0;
		sha1Length = 0L;
		sha1Pending = 0;
		sha1H4 = -1009589776;
		// Fresh buffers are allocated because sha1Finish discards both of them.
		sha1Block = new byte[64];
		sha1Words = new int[80];
	}

	/**
	 * Finalises the running hash and returns its 20 bytes; call it once per sha1Reset.
	 */
	private final byte[] sha1Digest() {
		byte[] out = new byte[20];
		sha1Finish(out, 0);
		return out;
	}

	/**
	 * Pads with 0x80, then zeros up to byte 56, then the 64-bit bit length in big-endian. With 55
	 * bytes pending, the marker fills byte 55 and the length fits; with 56 pending, pending
	 * reaches 57 > 56, so an extra zero-padded block is compressed first.
	 */
	private final void sha1Finish(byte[] out, int outOff) {
		byte[] block = sha1Block;
		if (block != null) {
			int pending = sha1Pending;
			// The length is taken before padding, so the 512 bits that the padding blocks add
			// inside sha1Compress are not counted.
			long bits = sha1Length + (pending << 3);
			block[pending++] = (byte) 128;
			if (pending > 56) {
				while (pending < 64) {
					block[pending++] = 0;
				}
				sha1Compress(block, 0);
				pending = 0;
			}
			while (pending < 56) {
				block[pending++] = 0;
			}
			writeInt(block, 56, (int) (bits >> 32));
			writeInt(block, 60, (int) bits);
			sha1Compress(block, 0);
			// With the buffers gone, a second call skips padding and only writes the stored
			// chaining words again.
			sha1Block = null;
			sha1Words = null;
		}
		writeInt(out, outOff, sha1H0);
		writeInt(out, outOff + 4, sha1H1);
		writeInt(out, outOff + 8, sha1H2);
		writeInt(out, outOff + 12, sha1H3);
		writeInt(out, outOff + 16, sha1H4);
	}

	/**
	 * First tops up a partly filled block, then compresses whole 64-byte blocks straight from the
	 * input, then buffers the remainder. If the input cannot fill the open block, it is simply
	 * appended after the pending bytes.
	 */
	private final void sha1Update(byte[] data, int off, int length) {
		if (sha1Pending > 0) {
			int fill = 64 - sha1Pending;
			if (length >= fill) {
				System.arraycopy(data, off, sha1Block, sha1Pending, fill);
				sha1Compress(sha1Block, 0);
				sha1Pending = 0;
				off += fill;
				length -= fill;
			}
		}
		while (length >= 64) {
			sha1Compress(data, off);
			off += 64;
			length -= 64;
		}
		System.arraycopy(data, off, sha1Block, sha1Pending, length);
		sha1Pending += length;
	}

	/**
	 * One SHA-1 compression: 16 big-endian words, extended to 80 by XOR and rotate-left-1, then
	 * four rounds of 20 steps each.
	 */
	private void sha1Compress(byte[] block, int off) {
		int[] w = sha1Words;
		for (int i = 0; i < 16; i++) {
			// The first byte is not masked because << 24 pushes its sign-extension bits out of the
			// int.
			w[i] = block[off] << 24 | (block[off + 1] & 0xFF) << 16 | (block[off + 2] & 0xFF) << 8 | block[off + 3] & 0xFF;
			off += 4;
		}
		for (int i = 16; i < 80; i++) {
			int v = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = v << 1 | v >>> 31;
		}
		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = sha1H3;
		int e = sha1H4;
		int i = 0;
		for (; i < 20; i++) {
			int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 40; i++) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 60; i++) {
			// This round uses the majority function; subtracting the constant here equals adding
			// its unsigned 32-bit form under wraparound.
			int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 80; i++) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		sha1Length += 512L;
	}

	/**
	 * Big-endian store of the four bytes of value, most significant first.
	 */
	private static void writeInt(byte[] out, int off, int value) {
		out[off] = (byte) (value >>> 24);
		out[off + 1] = (byte) (value >>> 16);
		out[off + 2] = (byte) (value >>> 8);
		out[off + 3] = (byte) value;
	}

	/**
	 * Big-endian read that masks every byte, so a result with the top bit set comes back negative.
	 */
	private static int readInt(byte[] data, int off) {
		return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
	}

	// decrypts with RC4 keyed by a hash of header and key, then checks the trailing 20-byte hash
	private byte[] unpackVerified(byte[] key, byte[] packed) {
		// Packed layout: byte 0 tag, bytes 1..7 mixed with the key to seed RC4, then ciphertext.
		// 36 is the minimum length: 8 header bytes, 8 inner header bytes and a 20-byte MAC.
		int dataLength = packed.length;
		if (dataLength < 36 || packed[0] != keyByte) {
			throw new IllegalArgumentException();
		}
		sha1Reset();
		sha1Update(packed, 1, 7);
		sha1Update(key, 0, key.length);
		rc4Init(sha1Digest());
		byte[] plain = new byte[dataLength - 8];
		rc4Crypt(packed, 8, plain, 0, dataLength - 8);
		sha1Reset();
		sha1Update(packed, 0, 8);
		// The MAC covers the 8 outer header bytes plus the plaintext without its last 20 bytes,
		// where the expected digest sits. For a 1925-byte input the plaintext is 1917 bytes and
		// the MAC covers 1897 of them.
		sha1Update(plain, 0, dataLength - 28);
		byte[] actualMac = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (actualMac[i] != plain[dataLength - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		// The plaintext starts with the output length, then a field that must be -1; the payload
		// is the bytes between that field and the MAC, which is 1889 bytes for a 1925-byte input.
		int packedLength = readInt(plain, 0);
		int checksum = readInt(plain, 4);
		byte[] out = new byte[packedLength];
		if (checksum == -1) {
			System.arraycopy(plain, 8, out, 0, dataLength - 36);
			return out;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from two unscrambled 8-char strings and unpacks the static bundle; any
	 * failure returns null.
	 */
	private byte[] loadPackedData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(unscrambleString("7d38b4?5").getBytes(), 0, key, 0, 8);
			System.arraycopy(unscrambleString("97agb6h7").getBytes(), 0, key, 8, 8);
			return unpackVerified(key, data);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Starts at 147 and, from the last byte to the first, multiplies by 147 and XORs in the signed
	 * byte. For "1", 147*147 = 21609 and 21609 ^ 49 = 21592. An empty string gives 147, and a null
	 * string throws before the try.
	 */
	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			for (int i = bytes.length; i > 0; hash = hash * 147 ^ bytes[i]) {
				i--;
			}
		} catch (Exception ignored) {
		}
		return hash;
	}

	// the decrypted bundle holds 20 ints followed by the splash image from offset 80
	private void loadSplashImage() {
		try {
			// A null result makes the first data[offset] throw, which lands in the catch and
			// destroys the MIDlet.
			data = loadPackedData();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = "" + ((data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
						| (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF);
				offset += 4;
			}
			// The image bytes start after the 20 ints, that is 20*4 = 80, and run to the end of
			// the decrypted buffer.
			splashImage = Image.createImage(data, 80, data.length - 80);
			// The decrypted buffer is released once the strings and the image have been taken from
			// it.
			data = null;
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
			return;
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
			return;
		}
	}

	/**
	 * Returns 0 while the gate is closed, so timing code that uses it sees no time pass before the
	 * unlock.
	 */
	public static long nowMillis() {
		if (unlockLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null before the unlock. With an owner class the path resolves as that class resolves
	 * it; without one, a missing leading slash is added, so "a.png" is looked up as "/a.png".
	 */
	public static InputStream openResource(Class owner, String path) {
		if (unlockLevel >= 1) {
			if (owner != null) {
				return owner.getResourceAsStream(path);
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	/**
	 * Returns null when nothing is current or the gate is still closed; otherwise it looks up the
	 * current Displayable again.
	 */
	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: unlockLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementUnlock() {
		unlockLevel += 1;
	}

	/**
	 * Draws the text in black at the four neighbouring offsets and then in white on top, giving a
	 * one-pixel outline; anchor 20 is TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics g, String text, int x, int y) {
		g.setColor(0x0);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, 20);
	}

	/**
	 * The credits start at y 320, the bottom of the 240x320 area, and scroll up from there.
	 */
	private void startEndScreen() {
		screenState = 9;
		creditsY = 320;
		stateTimer = 0;
	}

	private void paintEndScreen(SpriteRenderer r, Graphics g) {
		g.setClip(0, 0, 240, 320);
		GameCanvas2.getInstance().drawSprite(r, g, 9, 0, 0);
		// stateTimer doubles as the phase here: 0 and 1 show the credits, 2 shows the closing
		// caption.
		switch (stateTimer) {
		case 0:
		case 1:
			GameUtils.drawWrappedText(g, creditsText, 10, creditsY, 210, 400, 0xFFFFFF, 5);
			return;
		case 2:
			g.setColor(0xFFFFFF);
			g.drawString("游戏结束", 120, 160, 33);
			break;
		default:
			break;
		}
	}

	/**
	 * Phase 0 scrolls 5 px per frame and clamps at 45, reached on the 56th frame, since 320 - 5*56
	 * = 40 < 45. Phase 1 holds for 31 frames, and phase 2 waits 41 frames before choosing ranking
	 * or the main menu item.
	 */
	private void updateEndScreen() {
		switch (stateTimer) {
		case 0:
			creditsY -= 5;
			if (creditsY < 45) {
				creditsY = 45;
				stateTimer = 1;
				subTimer = 0;
			}
			break;
		case 1:
			if (subTimer++ >= 30) {
				stateTimer = 2;
				subTimer = 0;
			}
			break;
		case 2:
			if (subTimer++ >= 40) {
				if (playerStats.shuffled) {
					GameCanvas2.getInstance().openRanking();
				} else {
					GameCanvas2.getInstance().selectItem(0);
				}
			}
			break;
		default:
			break;
		}
	}

	public final void addKillScore(Fighter enemy) {
		// Fighter states 10 and 12 score 1000 and every other state scores 100.
		if (enemy.currentState == 10 || enemy.currentState == 12) {
			score += 1000;
		} else {
			score += 100;
		}
	}

	/**
	 * Battle layers are drawn in order, so later ones cover earlier ones: map, screen overlays,
	 * HUD, sprites, intro or outro banner, lifeTime labels capped at 99, transition wipe, banner.
	 */
	public final void paint(SpriteRenderer r, Graphics g) {
		switch (screenState) {
		case 0:
			imageBank.refreshActive();
			GameCanvas2.getInstance().tileMap.render(r, g);
			paintOverlays(g);
			paintBattleScreen(r, g);
			imageBank.paintAll(r, g);
			if (introActive) {
				paintIntro(r, g);
			} else if (outroActive) {
				paintOutro(r, g);
			}
			if (units[0].lifeTime > 1) {
				drawLabelWithIcon(g, 5, 61, true, "" + (units[0].lifeTime < 100 ? units[0].lifeTime : 99));
			}
			if (units[1].lifeTime > 1) {
				drawLabelWithIcon(g, 235, 61, false, "" + (units[1].lifeTime < 100 ? units[1].lifeTime : 99));
			}
			if (transitionActive) {
				paintTransition(g);
			}
			GameCanvas2.getInstance().drawBanner(g);
			return;
		case 1:
			paintSelectScreen(r, g);
			return;
		case 2:
			paintMenuScreen(r, g);
			break;
		case 9:
			paintEndScreen(r, g);
			return;
		default:
			break;
		}
	}

	/**
	 * Mirrors the paint dispatch; the battle branch advances the camera, sprites and overlays,
	 * then the intro or outro, the transition and the banner.
	 */
	public final void updateFrame() {
		switch (screenState) {
		case 0:
			TileMap.updateCamera();
			imageBank.updateAll();
			updateOverlays();
			if (introActive) {
				updateIntro();
			} else if (outroActive) {
				updateOutro();
			}
			if (transitionActive) {
				updateTransition();
			}
			GameCanvas2.getInstance().updateBanner();
			return;
		case 1:
			updateSelect();
			return;
		case 2:
			updateMenu();
			break;
		case 9:
			updateEndScreen();
			return;
		default:
			break;
		}
	}

	/**
	 * Restarts the shared effect at phase 0 whenever either side starts it.
	 */
	public final void startEffect(int slot) {
		effectSlots[slot] = true;
		effectPhase = 0;
		effectOffset = 0;
		effectActive = true;
	}

	/**
	 * Clears one side's slot and ends the effect only when no slot is still set.
	 */
	public final void stopEffect(int slot) {
		int i = 0;
		effectSlots[slot] = false;
		while (i < effectSlots.length) {
			if (effectSlots[i]) {
				return;
			}
			i++;
		}
		effectActive = false;
	}

	/**
	 * Fills the 240x255 play area at the map offset: a light fill in phase 0, a dark fill in
	 * phases 1 and 2, then resource 12 as a backdrop from phase 3 on.
	 */
	private void paintEffectBackground(Graphics g) {
		int x = TileMap.offsetX;
		int y = TileMap.offsetY;
		switch (effectPhase) {
		case 0:
			g.setColor(15923963);
			g.fillRect(x, y, 240, 255);
			return;
		case 1:
			g.setColor(7234177);
			g.fillRect(x, y, 240, 255);
			return;
		case 2:
			g.setColor(7234177);
			g.fillRect(x, y, 240, 255);
			return;
		case 3:
			GameUtils.drawBackground(g, (Image) SpriteManager.loadResource(12, true), x, y, 240, 255);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the phase forward once per frame until it stays at 3. The offset runs 0, 10, 20, 30
	 * and then settles at 25, because 20 < 25 still adds 10.
	 */
	private void advanceEffect() {
		if (effectOffset < 25) {
			effectOffset += 10;
		} else {
			effectOffset = 25;
		}
		switch (effectPhase) {
		case 0:
			effectPhase++;
			return;
		case 1:
			effectPhase++;
			return;
		case 2:
			effectPhase++;
			return;
		default:
			return;
		}
	}

	/**
	 * Maps stageMode to a select-screen title label; modes outside -1..3 give null.
	 */
	private String currentLine() {
		switch (stageMode) {
		case -1:
			return GameCanvas2.menuLabels[1];
		case 0:
			return GameCanvas2.menuLabels[2];
		case 1:
			return GameCanvas2.menuLabels[4];
		case 2:
			return GameCanvas2.menuLabels[3];
		case 3:
			return GameCanvas2.menuLabels[5];
		default:
			return null;
		}
	}

	private void updateSelect() {
		// The position from before this frame's advance is kept, so confirming on cell 5 picks the
		// hero that was painted last frame.
		prevSelectPos = selectPos;
		if (menuCursor == 5) {
			selectPos += 1;
			// Wraps at 7, so positions 0..6 are used and 5 is skipped, which cycles through heroes
			// 0, 4, 1, 5, 3 and 2.
			if (selectPos >= SELECT_ORDER.length - 1) {
				selectPos = 0;
			}
			if (selectPos == 5) {
				selectPos += 1;
			}
			if (SELECT_ORDER[selectPos] == -1) {
				selectPos += 1;
			}
		}
		int key = GameCanvas2.popKey(0);
		switch (key) {
		case 1:
			// Keys 1 and 2 move by two cells, one row of the two-column grid; keys 3 and 4 move by
			// one cell. Each move is clamped to 0..7.
			if (menuCursor >= 2) {
				menuCursor -= 2;
			}
			if (SELECT_ORDER[menuCursor] == -1) {
				menuCursor -= 2;
			}
			break;
		case 2:
			if (menuCursor <= SELECT_ORDER.length - 1 - 2) {
				menuCursor += 2;
			}
			if (SELECT_ORDER[menuCursor] == -1) {
				menuCursor -= 2;
			}
			break;
		case 3:
			if (menuCursor > 0) {
				menuCursor -= 1;
			}
			if (SELECT_ORDER[menuCursor] == -1) {
				menuCursor -= 1;
			}
			break;
		case 4:
			if (menuCursor < SELECT_ORDER.length - 1) {
				menuCursor += 1;
			}
			if (SELECT_ORDER[menuCursor] == -1) {
				menuCursor += 1;
			}
			break;
		case 5:
		case 6:
		case 53:
			switch (menuCursor) {
			case 5:
				leftHeroIndex = SELECT_ORDER[prevSelectPos];
				break;
			default:
				leftHeroIndex = SELECT_ORDER[menuCursor];
				break;
			}
			// Passes the current stage mode and the chosen hero to the playerStats held in
			// GameCanvas2's state before the game resumes.
			GameCanvas2.getInstance().state.playerStats.setMode(GameCanvas2.getInstance().state.stageMode, leftHeroIndex);
			resumeGame();
			break;
		case 7:
			GameCanvas2.getInstance().showMainMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts a hero index to its sprite id, for example hero 0 to 2 and hero 3 to 5; values
	 * above 6 give -1.
	 */
	private static int mapSelectIndex(int cursor) {
		switch (cursor) {
		case 0:
			return 2;
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 5;
		case 4:
			return 3;
		case 5:
			return 4;
		case 6:
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * Loads the sheets used by the select markers (20), the hero labels (23) and the highlight
	 * corners (24).
	 */
	public static void loadBattleAssets() {
		SpriteManager.getResource(20);
		SpriteManager.getResource(23);
		SpriteManager.getResource(24);
	}

	/**
	 * Draws one corner image at each corner of the box, each with its own transform. The anchors
	 * 20, 24, 36 and 40 equal the Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT
	 * values.
	 */
	private static void paintHighlight(SpriteRenderer r, Graphics g, int x, int y, int w, int h) {
		Image ring = (Image) SpriteManager.loadResource(24, true);
		r.drawRegion(ring, 0, 0, ring.getWidth(), ring.getHeight(), 2, x, y, 20);
		r.drawRegion(ring, 0, 0, ring.getWidth(), ring.getHeight(), 0, x + w, y, 24);
		r.drawRegion(ring, 0, 0, ring.getWidth(), ring.getHeight(), 4, x, y + h, 36);
		r.drawRegion(ring, 0, 0, ring.getWidth(), ring.getHeight(), 1, x + w, y + h, 40);
	}

	public static void paintHeroLabel(SpriteRenderer r, Graphics g, int x, int y, int hero, boolean active) {
		// The sheet holds 14 frames: hero frames 0..6 when active and the same heroes offset by 7
		// when not.
		GameUtils.drawFrame(r, g, x, y, 20, (Image) SpriteManager.loadResource(23, true), hero + (active ? 0 : 7), 14, 0);
	}

	public static void paintSelectMarker(SpriteRenderer r, Graphics g, int hero, int x, int y, boolean active) {
		// The sheet holds 16 frames, with the inactive version of each hero 8 frames after its
		// active one.
		GameUtils.drawFrame(r, g, x, y, 20, (Image) SpriteManager.loadResource(20, true), hero + (active ? 0 : 8), 16, 0);
	}

	private void paintSelectScreen(SpriteRenderer r, Graphics g) {
		paintSelectGrid(r, g);
	}

	/**
	 * Positions are in 10-bit fixed point. Cell i sits in column i%2 and row i>>1 at y 66 +
	 * row*51. For example, cell 3 has its frame mirrored at x 221, y 117, and its marker at 141,
	 * 119.
	 */
	private void paintSelectGrid(SpriteRenderer r, Graphics g) {
		GameCanvas2 c2 = GameCanvas2.getInstance();
		c2.drawSprite(r, g, 9, 0, 0);
		c2.drawTitle(r, g, currentLine());
		for (int i = 0; i < 8; i++) {
			if (i >= 6) {
				g.translate(0, 0);
			}
			int col = i % 2;
			if (col == 0) {
				c2.sprites[5].directed = false;
			} else {
				c2.sprites[5].directed = true;
			}
			c2.sprites[5].posX = (col == 0 ? 19 : 221) << 10;
			c2.sprites[5].posY = (66 + (i >> 1) * 51) << 10;
			c2.sprites[5].paintOnScreen(r);
			int cellX = (c2.sprites[5].posX >> 10) + (col == 0 ? 44 : -80);
			int cellY = (c2.sprites[5].posY >> 10) + 2;
			// Cell 5 draws whatever hero selectPos currently points at, so its marker and label
			// change while the cursor stays on it.
			if (menuCursor == i && i == 5) {
				paintSelectMarker(r, g, SELECT_ORDER[selectPos], cellX, cellY, menuCursor == i);
				paintHeroLabel(r, g, (c2.sprites[5].posX >> 10) + (col == 0 ? 2 : -39), (c2.sprites[5].posY >> 10) + 26, SELECT_ORDER[selectPos],
						menuCursor == i);
			} else if (menuCursor < 6) {
				paintSelectMarker(r, g, SELECT_ORDER[i], cellX, cellY, menuCursor == i);
			} else {
				paintSelectMarker(r, g, SELECT_ORDER[i], cellX, cellY, menuCursor == i);
			}
			if (i != 5) {
				paintHeroLabel(r, g, (c2.sprites[5].posX >> 10) + (col == 0 ? 2 : -39), (c2.sprites[5].posY >> 10) + 26, SELECT_ORDER[i], menuCursor == i);
			}
			if (menuCursor == i) {
				paintHighlight(r, g, cellX - 3, cellY - 3, 42, 42);
			}
			if (i >= 6) {
				g.translate(0, 0);
			}
		}
		c2.drawButton(r, g, 0, true);
		c2.drawButton(r, g, 1, false);
	}

	public static void resumeGame() {
		GameCanvas2.getInstance().resume();
	}

	/**
	 * On the first round both fighters get onHurt(0) at frames 20 and 40. After frame 50 the
	 * fighters resume and pending keys are dropped, so a press during the intro does not carry
	 * into the fight.
	 */
	private void updateIntro() {
		if (stateTimer > 50) {
			Fighter.paused = false;
			introActive = false;
			GameCanvas2.clearKeyBuffers();
		}
		if (stateTimer == 20 || stateTimer == 40) {
			if (playerStats.turnCount == 0) {
				units[0].onHurt(0);
				units[1].onHurt(0);
			}
		}
		stateTimer++;
	}

	private void beginIntro() {
		// Modes 1 and 3 start at 25, which skips the frame-20 event and the round stripe and
		// shortens the intro.
		if (stageMode == 1 || stageMode == 3) {
			stateTimer = 25;
		} else {
			stateTimer = 0;
		}
		subTimer = 0;
		introActive = true;
		Fighter.paused = true;
	}

	/**
	 * Frames 6..30 show the round stripe, where the frame is turnCount and one frame is a third of
	 * the sheet width, centred on the 240-wide screen. After frame 30 the start image replaces it.
	 */
	private void paintIntro(SpriteRenderer r, Graphics g) {
		if (stateTimer > 30) {
			g.drawImage((Image) SpriteManager.loadResource(34, true), 120, 160, 33);
			return;
		}
		if (stateTimer <= 5 || stageMode == 1 || stageMode == 3) {
			return;
		}
		int round = playerStats.turnCount;
		Image stripe = (Image) SpriteManager.loadResource(33, true);
		GameUtils.drawFrame(r, g, (240 - stripe.getWidth() / 3) >> 1, 160, 36, stripe, round, 3, 0);
	}

	/**
	 * Each call advances the shared frame, so with both spinners visible the animation moves two
	 * frames per painted frame.
	 */
	private void paintSpinner(SpriteRenderer r, Graphics g, int x, int y, boolean mirror) {
		GameUtils.drawFrame(r, g, x, y, 20, (Image) SpriteManager.loadResource(54, true), spinnerFrame, 3, 0, mirror);
		spinnerFrame += 1;
		if (spinnerFrame == 3) {
			spinnerFrame = 0;
		}
	}

	public final void startBattleFromMenu() {
		// Mode 1's first fight, with orderIndex 0, resets the carried hero stats to full health
		// and no power or rage.
		if (stageMode == 1 && playerStats.orderIndex == 0) {
			savedHeroHp = 100;
			savedHeroPower = 0;
			savedHeroRage = 0;
		}
		if (stageMode == 3) {
			difficulty = 1;
		}
		// Draws the next opponent from playerStats; startBattleDirect is otherwise the same but
		// keeps the current rightHeroIndex.
		rightHeroIndex = playerStats.nextIndex();
		GameCanvas2.getInstance().switchScene(8, (byte) 2, (byte) 19);
		screenState = 0;
		GameCanvas2.clearKeyBuffers();
	}

	private void updateMenu() {
		// Confirm keys 5, 6 and 53 break out of the labelled block to act on menuChoice; key 7
		// returns to battle, and any other key returns without effect.
		confirmed: {
			switch (GameCanvas2.popKey(0)) {
			case 1:
			case 3:
				if (menuChoice > 0) {
					menuChoice -= 1;
				}
				return;
			case 2:
			case 4:
				if (menuChoice < 2) {
					menuChoice += 1;
				}
				return;
			case 5:
			case 6:
			case 53:
				break confirmed;
			case 7:
				screenState = 0;
				break;
			}
			return;
		}
		switch (menuChoice) {
		case 0:
			screenState = 0;
			break;
		case 1:
			// Stores the hero's stats and releases the battle's sprites, resources and map before
			// leaving for the menu item.
			saveBattleResult();
			GameCanvas2.getInstance().selectItem(0);
			break;
		case 2:
			GameCanvas2.getInstance().startMode(0, GameCanvas2.getInstance().mode);
			break;
		}
	}

	public final void startBattleDirect() {
		if (stageMode == 1 && playerStats.orderIndex == 0) {
			savedHeroHp = 100;
			savedHeroPower = 0;
			savedHeroRage = 0;
		}
		if (stageMode == 3) {
			difficulty = 1;
		}
		GameCanvas2.getInstance().switchScene(8, (byte) 2, (byte) 19);
		screenState = 0;
		GameCanvas2.clearKeyBuffers();
	}

	public final void prepareBattle() {
		// Advances the stage before use, so the stages go 1, 2, 0, 1 and so on.
		backgroundIndex = ++backgroundIndex % 3;
		currentLines = BACKGROUND_PATHS[backgroundIndex];
		SpriteManager.getResource(19);
		SpriteManager.getResource(55);
		// loadTarget is stepped through increasing values between the loading stages.
		GameCanvas2.getInstance().loadTarget = 4;
		String[] tiles = new String[currentLines.length - 1];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = currentLines[1 + i];
		}
		GameCanvas2.getInstance().loadTarget = 9;
		TileMap.updateHorizon();
		GameCanvas2.getInstance().tileMap.load(currentLines[0], tiles);
		GameCanvas2.getInstance().tileMap.initBuffers();
		TileMap.createCamera();
		imageBank.preload(mapSelectIndex(leftHeroIndex), 2);
		imageBank.preload(mapSelectIndex(rightHeroIndex), 2);
		GameCanvas2.getInstance().loadTarget = 31;
		imageBank.preload(Fighter.getEffectId(mapSelectIndex(leftHeroIndex)), 2);
		imageBank.preload(Fighter.getEffectId(mapSelectIndex(rightHeroIndex)), 2);
		GameCanvas2.getInstance().loadTarget = 46;
		imageBank.preload(10, 10);
		imageBank.preload(11, 10);
		imageBank.preload(12, 10);
		imageBank.preload(13, 10);
		imageBank.preload(14, 10);
		imageBank.preload(15, 10);
		imageBank.preload(16, 10);
		imageBank.preload(17, 10);
		imageBank.preload(18, 10);
		imageBank.preload(26, 2);
		imageBank.preload(27, 1);
		GameCanvas2.getInstance().loadTarget = 108;
		// Both hero sprites are cast to Fighter, and the fx and bubble sprites to SpawnedActor, so
		// the preloaded ids must produce those types.
		Sprite leftHero = imageBank.acquire(mapSelectIndex(leftHeroIndex));
		Sprite rightHero = imageBank.acquire(mapSelectIndex(rightHeroIndex));
		Sprite leftFx = imageBank.acquire(26);
		Sprite rightFx = imageBank.acquire(26);
		Sprite leftBubble = imageBank.acquire(27);
		((Fighter) leftHero).active = true;
		units[0] = (Fighter) leftHero;
		units[1] = (Fighter) rightHero;
		units[0].behavior = (SpawnedActor) leftFx;
		units[1].behavior = (SpawnedActor) rightFx;
		units[0].companion = (SpawnedActor) leftBubble;
		SpriteManager.getResource(53);
		SpriteManager.getResource(33);
		SpriteManager.getResource(34);
		SpriteManager.getResource(37);
		SpriteManager.getResource(38);
		SpriteManager.getResource(54);
		SpriteManager.getResource(12);
		SpriteManager.getResource(25);
		SpriteManager.getResource(41);
		// Positions are set last, once every sprite the fighters use has been acquired.
		setupBattlePositions();
	}

	private void setupBattlePositions() {
		stateTimer = 0;
		subTimer = 0;
		outroActive = false;
		effectActive = false;
		redFlash = false;
		whiteFlashActive = false;
		flashActive = false;
		// The fighters start 50 px either side of the map's horizontal centre on the horizon line,
		// stored in 10-bit fixed point.
		units[0].posX = TileMap.mapWidthPx / 2 - 50 << 10;
		units[0].posY = TileMap.horizonY << 10;
		units[1].posX = TileMap.mapWidthPx / 2 + 50 << 10;
		units[1].posY = TileMap.horizonY << 10;
		units[0].timer = 0;
		units[1].timer = 1;
		units[0].behavior.followParent(units[0]);
		units[0].behavior.setAnimation(0, true, false);
		units[1].behavior.followParent(units[1]);
		units[1].behavior.setAnimation(0, true, false);
		if (stageMode == 1) {
			// Mode 1 restores the carried stats and heals 20, capped at 100: a saved 90 becomes
			// 110 and is clipped to 100.
			units[0].health = savedHeroHp + 20;
			units[0].progress = savedHeroPower;
			units[0].stage = savedHeroRage;
			if (units[0].health > 100) {
				units[0].health = 100;
			}
			units[1].initState(0);
		} else if (playerStats.turnCount == 0) {
			units[0].initState(0);
			units[1].initState(0);
		} else {
			units[0].initState(1);
			units[1].initState(1);
		}
		units[0].clearState();
		units[1].clearState();
		units[0].setDirection(1);
		units[1].setDirection(-1);
		// The first round plays state 22 on both fighters as an opening; later rounds use state 0.
		if (playerStats.turnCount == 0) {
			units[0].onHurt(22);
			units[1].onHurt(22);
		} else {
			units[0].onHurt(0);
			units[1].onHurt(0);
		}
		// centre the camera between both fighters
		TileMap.cameraOffset[0] = (Math.abs(units[0].posX - units[1].posX) >> 1) + (units[0].posX < units[1].posX ? units[0].posX : units[1].posX);
		TileMap.cameraOffset[1] = (Math.abs(units[0].posY - units[1].posY) >> 1) + (units[0].posY < units[1].posY ? units[0].posY : units[1].posY);
		// The midpoint is the smaller coordinate plus half the gap, shifted back to pixels. For
		// fighters at 70 and 170 px, it is 70 + 50 = 120.
		TileMap.camera.setTargetX(TileMap.cameraOffset[0] >> 10, 5, 10, true);
		TileMap.camera.setTargetY(TileMap.cameraOffset[1] >> 10, 5, 10, true);
		TileMap.camera.update();
		beginIntro();
	}

	/**
	 * After the release, units still point at freed sprites, so prepareBattle must run again
	 * before the battle screen is used.
	 */
	private void saveBattleResult() {
		savedHeroHp = units[0].health;
		savedHeroPower = units[0].progress;
		savedHeroRage = units[0].stage;
		imageBank.release();
		imageBank.clearAll();
		SpriteManager.unloadAllResources();
		GameCanvas2.getInstance().tileMap.release();
	}

	private void paintBattleScreen(SpriteRenderer r, Graphics g) {
		paintBattleHud(r, g);
	}

	private void paintBattleHud(SpriteRenderer r, Graphics g) {
		g.setClip(0, 0, 240, 320);
		GameCanvas2.getInstance().drawSprite(r, g, 7, 0, 0);
		paintSelectMarker(r, g, leftHeroIndex, 6, 10, true);
		paintSelectMarker(r, g, rightHeroIndex, 198, 10, true);
		int leftHp = units[0].health;
		int rightHp = units[1].health;
		for (int row = 6; row >= 0; row--) {
			switch (row) {
			case 0:
				g.setColor(16614500);
				break;
			case 1:
				g.setColor(16757149);
				break;
			case 2:
				g.setColor(16468764);
				break;
			case 3:
				g.setColor(16468764);
				break;
			case 4:
				g.setColor(16468764);
				break;
			case 5:
				g.setColor(11348230);
				break;
			case 6:
				g.setColor(12331780);
				break;
			default:
				break;
			}
			if (leftHp > 0) {
				// Each health bar is seven rows and hp*58/100 px wide, so hp 50 gives 29 px
				// starting at x 44.
				g.drawLine(44, 17 + row, leftHp * 58 / 100 + 44, 17 + row);
			}
			if (rightHp > 0) {
				// The right bar is anchored at x 195 and grows leftwards: hp 50 draws from 137 +
				// (58 - 29) = 166 to 195.
				g.drawLine(44 + 93 + (58 - rightHp * 58 / 100), 17 + row, rightHp * 58 / 100 + 44 + 93 + (58 - rightHp * 58 / 100), 17 + row);
			}
		}
		// One or two round-win pips per side, placed outward from the centre as wins increase.
		if (playerStats.leftWins >= 1) {
			drawHealthIcon(g, 78, 32);
		}
		if (playerStats.leftWins >= 2) {
			drawHealthIcon(g, 57, 32);
		}
		if (playerStats.rightWins >= 1) {
			drawHealthIcon(g, 155, 32);
		}
		if (playerStats.rightWins >= 2) {
			drawHealthIcon(g, 176, 32);
		}
		Sprite sp = GameCanvas2.getInstance().sprites[8];
		sp.posX = 0;
		sp.posY = 290 << 10;
		sp.directed = false;
		sp.paintOnScreen(r);
		sp.posX = 240 << 10;
		sp.posY = 290 << 10;
		sp.directed = true;
		sp.paintOnScreen(r);
		int leftPower = units[0].progress;
		int rightPower = units[1].progress;
		int leftBars = units[0].stage;
		int rightBars = units[1].stage;
		int[] colors = null;
		for (int i = 4; i >= 0; i--) {
			// While a side has a stage above 0, its colours switch on every even frame, so its
			// power bar flashes.
			if (leftBars > 0 && GameCanvas2.frameCount % 2 == 0) {
				colors = LEFT_COLORS;
			} else {
				colors = RIGHT_COLORS;
			}
			switch (i) {
			case 0:
				g.setColor(colors[0]);
				break;
			case 1:
				g.setColor(colors[1]);
				break;
			case 2:
				g.setColor(colors[2]);
				break;
			case 3:
				g.setColor(colors[3]);
				break;
			case 4:
				g.setColor(colors[4]);
				break;
			default:
				break;
			}
			if (leftPower > 0) {
				// Power bars are five rows and progress*59/100 px wide; the right one ends at x
				// 213 and grows leftwards.
				g.drawLine(26, 306 + i, leftPower * 59 / 100 + 0 + 26, 306 + i);
			}
			if (rightBars > 0 && GameCanvas2.frameCount % 2 == 0) {
				colors = LEFT_COLORS;
			} else {
				colors = RIGHT_COLORS;
			}
			switch (i) {
			case 0:
				g.setColor(colors[0]);
				break;
			case 1:
				g.setColor(colors[1]);
				break;
			case 2:
				g.setColor(colors[2]);
				break;
			case 3:
				g.setColor(colors[3]);
				break;
			case 4:
				g.setColor(colors[4]);
				break;
			default:
				break;
			}
			if (rightPower > 0) {
				g.drawLine(240 - 86 + (59 - rightPower * 59 / 100), 306 + i, rightPower * 59 / 100 + 240 - 86 + (59 - rightPower * 59 / 100), 306
						+ i);
			}
		}
		Image digits = (Image) SpriteManager.loadResource(55, true);
		if (lastLeftCount != leftBars) {
			leftCountText = "" + (lastLeftCount = leftBars);
		}
		GameUtils.drawNumber(g, 15, 302, 20, digits, leftCountText);
		if (lastRightCount != rightBars) {
			rightCountText = "" + (lastRightCount = rightBars);
		}
		GameUtils.drawNumber(g, 220, 302, 20, digits, rightCountText);
		if (leftBars > 0) {
			paintSpinner(r, g, 2, 271, false);
		}
		if (rightBars > 0) {
			paintSpinner(r, g, 211, 271, true);
		}
	}

	/**
	 * Steps each active overlay and always steps the map shake.
	 */
	private void updateOverlays() {
		if (effectActive) {
			advanceEffect();
		}
		if (whiteFlashActive) {
			updateWhiteFlash();
		}
		if (flashActive) {
			updateFlash();
		}
		GameCanvas2.getInstance().tileMap.stepShake();
	}

	/**
	 * Switches to the hero-select screen and drops pending keys, so the key that opened it does
	 * not also pick a hero.
	 */
	public final void startBattle() {
		GameCanvas2.getInstance().switchScene(2, (byte) 2, (byte) 21);
		screenState = 1;
		GameCanvas2.clearKeyBuffers();
	}

	/**
	 * Runs only after paintOutro has set subTimer to 1 and reset stateTimer. At frame 10 the round
	 * is credited to the winner; past frame 40 endResult is chosen, and subTimer moves to 2 so the
	 * choice is made once.
	 */
	private void updateOutro() {
		if (subTimer == 1) {
			if (stateTimer > 40) {
				// Mode 2 ends on tick results 0 or 1 and otherwise plays another round; mode 4
				// ends at once. Other modes score 2000 for results 0, 2 and the next-round case,
				// and count a win for results 0 and 2.
				if (stageMode == 2) {
					if (playerStats.tick() == 0 || playerStats.tick() == 1) {
						endResult = 4;
						beginTransition();
					} else {
						endResult = 0;
						beginTransition();
						// turnCount advances only when a side won the round; a double knockout
						// replays the same round number.
						if (winnerSide != 2) {
							playerStats.turnCount += 1;
						}
					}
				} else if (stageMode == 4) {
					endResult = 5;
					beginTransition();
				} else if (playerStats.tick() == 0) {
					endResult = 1;
					score += 2000;
					winCount += 1;
					beginTransition();
				} else if (playerStats.tick() == 1) {
					endResult = 3;
					beginTransition();
				} else if (playerStats.tick() == 2) {
					score += 2000;
					winCount += 1;
					endResult = 2;
					beginTransition();
				} else {
					score += 2000;
					endResult = 0;
					beginTransition();
					if (winnerSide != 2) {
						playerStats.turnCount += 1;
					}
				}
				subTimer += 1;
			} else if (stateTimer == 10) {
				if (units[0].health > 0) {
					winnerSide = 0;
				} else if (units[1].health > 0) {
					winnerSide = 1;
				} else {
					winnerSide = 2;
				}
				switch (winnerSide) {
				case 0:
					playerStats.leftWins += 1;
					units[0].onHurt(13);
					break;
				case 1:
					playerStats.rightWins += 1;
					units[1].onHurt(13);
					break;
				case 2:
					// In mode 1 a double knockout is still credited to the opponent.
					if (stageMode == 1) {
						playerStats.rightWins += 1;
					}
					break;
				}
			}
		}
		stateTimer++;
	}

	/**
	 * Pauses the fighters and restarts the shared timers; the outro's state then advances through
	 * paintOutro and updateOutro.
	 */
	public final void beginOutro() {
		stateTimer = 0;
		subTimer = 0;
		outroActive = true;
		Fighter.paused = true;
	}

	/**
	 * Drives state from the paint path: after 30 frames it fixes the winner, draws the banner
	 * frame and moves to subTimer 1, so updateOutro waits for a paint to happen.
	 */
	private void paintOutro(SpriteRenderer r, Graphics g) {
		if (subTimer == 0) {
			if (stateTimer > 30) {
				if (units[0].health > 0) {
					winnerSide = 0;
				} else if (units[1].health > 0) {
					winnerSide = 1;
				} else {
					winnerSide = 2;
				}
				Image banner = (Image) SpriteManager.loadResource(25, true);
				GameUtils.drawFrame(r, g, (240 - banner.getWidth() / 3) >> 1, 160, 36, banner, winnerSide, 3, 0);
				subTimer = 1;
				stateTimer = 0;
			}
		} else if (subTimer == 1) {
			Image banner = (Image) SpriteManager.loadResource(25, true);
			GameUtils.drawFrame(r, g, (240 - banner.getWidth() / 3) >> 1, 160, 36, banner, winnerSide, 3, 0);
		}
	}

	private void beginTransition() {
		transitionActive = true;
		switch (transitionType) {
		case 0:
			transitionStep = 0;
			transitionSteps = 30;
			// 340 / 30 gives bands every 11 px, and 33 bands reach past the 320-px screen.
			transitionStepSize = 340 / transitionSteps;
			break;
		}
	}

	private void paintTransition(Graphics g) {
		switch (transitionType) {
		case 0:
			g.setColor(0);
			for (int row = 0; row < transitionSteps + 3; row++) {
				// Every band grows by the same height, so the gaps between them close together as
				// transitionStep rises.
				g.fillRect(0, 0 + row * transitionStepSize, 240, transitionStep);
			}
			break;
		}
	}

	private void updateTransition() {
		switch (transitionType) {
		case 0:
			// The transition ends once the band height exceeds the 11-px spacing, on the frame
			// where the step is 12, by which point the bands cover the screen.
			if (transitionStep > transitionStepSize) {
				endTransition();
			}
			transitionStep += 1;
			break;
		}
	}

	/**
	 * Result 0 resets positions for another round. Results 1..5 clear the round wins and turnCount
	 * and release the battle's assets before choosing the next screen.
	 */
	private void endTransition() {
		transitionActive = false;
		switch (endResult) {
		case 0:
			outroActive = false;
			setupBattlePositions();
			break;
		case 1:
			outroActive = false;
			playerStats.leftWins = 0;
			playerStats.rightWins = 0;
			playerStats.turnCount = 0;
			saveBattleResult();
			resumeGame();
			break;
		case 2:
			outroActive = false;
			playerStats.leftWins = 0;
			playerStats.rightWins = 0;
			playerStats.turnCount = 0;
			saveBattleResult();
			GameCanvas2.getInstance().openHiddenRole();
			break;
		case 3:
			outroActive = false;
			playerStats.leftWins = 0;
			playerStats.rightWins = 0;
			playerStats.turnCount = 0;
			saveBattleResult();
			// Modes 0 and 1 end with the credits screen; other modes go straight to the menu item.
			if (stageMode == 0 || stageMode == 1) {
				startEndScreen();
			} else {
				GameCanvas2.getInstance().selectItem(0);
			}
			break;
		case 4:
			outroActive = false;
			playerStats.leftWins = 0;
			playerStats.rightWins = 0;
			playerStats.turnCount = 0;
			saveBattleResult();
			startBattle();
			break;
		case 5:
			outroActive = false;
			playerStats.leftWins = 0;
			playerStats.rightWins = 0;
			playerStats.turnCount = 0;
			saveBattleResult();
			GameCanvas2.getInstance().selectItem(0);
			break;
		}
	}

	private static void paintRedScreen(Graphics g) {
		g.setColor(16711680);
		g.fillRect(TileMap.offsetX, TileMap.offsetY, 240, 255);
	}

	/**
	 * Three nested rectangles: a 7x11 outline, a 5x9 outline and a 2x6 fill.
	 */
	private static void drawHealthIcon(Graphics g, int x, int y) {
		g.setColor(16286994);
		g.drawRect(x, y, 6, 10);
		g.setColor(16625247);
		g.drawRect(x + 1, y + 1, 4, 8);
		g.setColor(16640186);
		g.fillRect(x + 2, y + 2, 2, 6);
	}

	/**
	 * Ignored while a flash is already running, so repeated triggers do not restart it.
	 */
	public final void startFlash() {
		if (flashActive) {
			return;
		}
		flashTick = 0;
		flashActive = true;
	}

	// alternates red and white every frame
	private void paintFlash(Graphics g) {
		if (flashTick % 2 == 0) {
			g.setColor(16711680);
			g.fillRect(TileMap.offsetX, TileMap.offsetY, 240, 255);
			return;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(TileMap.offsetX, TileMap.offsetY, 240, 255);
	}

	private void updateFlash() {
		// The post-increment ends the flash on the update where the tick was 9, after 10 updates.
		if (flashTick++ > 8) {
			flashActive = false;
		}
	}

	public final void startWhiteFlash() {
		if (whiteFlashActive) {
			return;
		}
		whiteFlashTick = 0;
		whiteFlashActive = true;
	}

	private static void paintWhiteScreen(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(TileMap.offsetX, TileMap.offsetY, 240, 255);
	}

	private void updateWhiteFlash() {
		if (whiteFlashTick++ > 8) {
			whiteFlashActive = false;
		}
	}

	/**
	 * Later overlays paint over earlier ones, so the alternating flash covers the white flash, the
	 * red screen and the effect backdrop.
	 */
	private void paintOverlays(Graphics g) {
		if (effectActive) {
			paintEffectBackground(g);
		}
		if (redFlash) {
			paintRedScreen(g);
		}
		if (whiteFlashActive) {
			paintWhiteScreen(g);
		}
		if (flashActive) {
			paintFlash(g);
		}
	}

	/**
	 * Opens the in-battle menu on its first row and drops pending keys.
	 */
	public final void enterResultState() {
		menuChoice = 0;
		screenState = 2;
		GameCanvas2.clearKeyBuffers();
	}

	private void paintMenuScreen(SpriteRenderer r, Graphics g) {
		GameCanvas2 c2 = GameCanvas2.getInstance();
		g.setClip(0, 0, 240, 320);
		c2.drawSprite(r, g, 9, 0, 0);
		Image menuStrip = (Image) SpriteManager.loadResource(41, true);
		// The strip holds 6 frames: rows 0..2 normal and 3..5 highlighted, chosen by adding 3 to
		// the selected row.
		int stripX = menuStrip.getWidth() / 6;
		for (int i = 0; i < 3; i++) {
			c2.sprites[4].posX = 55 << 10;
			c2.sprites[4].posY = (120 + i * 20) << 10;
			c2.sprites[4].paintOnScreen(r);
			GameUtils.drawFrame(r, g, (240 - stripX) >> 1, 123 + i * 20, 20, menuStrip, i + (i == menuChoice ? 3 : 0), 6, 0);
		}
		c2.drawButton(r, g, 0, true);
		c2.drawButton(r, g, 1, false);
	}

	/**
	 * Allows 20 px per character and places the icon after the number. When right-aligned, the
	 * total width is subtracted from x, so "45" with an icon W px wide starts 40 + W px to the
	 * left.
	 */
	private static void drawLabelWithIcon(Graphics g, int x, int y, boolean leftAligned, String text) {
		Image iconSheet = (Image) SpriteManager.loadResource(37, true);
		Image icon = (Image) SpriteManager.loadResource(38, true);
		int textW = 20 * text.length();
		int totalW = textW + icon.getWidth();
		if (!leftAligned) {
			x -= totalW;
		}
		GameUtils.drawNumber(g, x, y + 3, 20, iconSheet, text);
		g.drawImage(icon, x + textW, y, 20);
	}

	public static final String[] HERO_NAMES = { "夏侯惇", "张飞", "赵云", "甘宁", "关羽", "周瑜", "吕布" };

	/**
	 * Accepts hero 0..6; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getHeroName(int hero) {
		return HERO_NAMES[hero];
	}

	public static String getMessage(int heroIndex) {
		int variant = GameUtils.randomInt(0, 2);
		return MESSAGES[heroIndex][variant];
	}

	/**
	 * Loads first and writes the defaults only when the store has no ints, so existing saves are
	 * kept.
	 */
	public final void initSave() {
		int[] defaults = { 0, 0, 1, 0 };
		readSave();
		if (saveStore.getInts() == null) {
			saveStore.setInts(defaults);
			saveStore.save();
		}
	}

	/**
	 * Expects initSave to have run; before that getInts can return null.
	 */
	public final int getSaveValue(int index) {
		int[] slots = saveStore.getInts();
		return slots[index];
	}

	/**
	 * Writes the store on a new background thread so the caller does not wait for the record
	 * write.
	 */
	public final void startSaveThread() {
		new Thread() {
			private final GameCanvas canvas;

			{
				canvas = GameCanvas.this;
			}

			public final void run() {
				getSaveStore(canvas).save();
			}
		}.start();
	}

	private void readSave() {
		saveStore.load();
	}

	/**
	 * Changes only the in-memory ints; nothing is persisted until save runs, for example through
	 * startSaveThread.
	 */
	public final void setSaveValue(int index, int value) {
		int[] slots = saveStore.getInts();
		slots[index] = value;
		saveStore.setInts(slots);
	}

	public static RecordSaver getSaveStore(GameCanvas canvas) {
		return canvas.saveStore;
	}
}
