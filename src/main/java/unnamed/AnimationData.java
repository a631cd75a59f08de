/*
 * Loads a binary animation description from a resource, then steps, draws and hit-tests sprite
 * animations with it. load must run first: it fills a table of image cut-outs (modules), a part
 * list plus attack and body boxes for each frame, and a frame and duration list for each sequence.
 * advance moves a caller-owned int[] state through a sequence using those durations, and drawParts
 * composes one frame from module cut-outs through a SpriteRenderer. The box getters return box
 * edges, adjusted for horizontal mirroring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A structure for sprite animation data */
public final class AnimationData {
	
	private String[] strings;
	/**
	 * Five shorts per module, in this order: sheet index, source x, source y, width, height;
	 * drawParts reads them at moduleIndex * 5.
	 */
	private short[] modules;
	/**
	 * Four shorts per part: flags (bit 0 horizontal flip, bit 1 vertical flip, bit 2 rotation),
	 * module index, x offset, y offset.
	 */
	private short[][] frameParts;
	/**
	 * Two shorts per frame in a sequence: the frame index, then the number of ticks it is shown.
	 */
	private short[][] sequenceFrames;
	private short[][] attackBoxes;
	private short[][] bodyBoxes;
	public byte[] frameCounts;
	/**
	 * Five bytes per sequence: the upper nibble of the mask byte, followed by four values read
	 * only when the mask's lower nibble is nonzero.
	 */
	private byte[] extraIndices;
	
	public final void load(String path) throws IOException {
		DataInputStream stream = new DataInputStream(GameCanvas.openResource(path.getClass(), path));
		// The nine header values come in a fixed order; the size codes that follow (0 byte, 1
		// short, otherwise int) tell readValue how wide the later fields are.
		int stringCount = readValue(stream, 0, true);
		int moduleValueSize = readValue(stream, 0, true);
		int moduleCount = readValue(stream, 1, true);
		int boxValueSize = readValue(stream, 0, true);
		int frameCount = readValue(stream, 1, true);
		int partValueSize = readValue(stream, 0, true);
		int frameIndexSize = readValue(stream, 0, true);
		int sequenceCount = readValue(stream, 1, true);
		int extraValueSize = readValue(stream, 0, true);
		
		strings = new String[stringCount];
		for (int i = 0; i < stringCount; i++)
			strings[i] = stream.readUTF();
			
		modules = new short[moduleCount * 5];
		for (int i = 0; i < moduleCount * 5; i++)
			modules[i] = (short)readValue(stream, moduleValueSize, true);
		
		frameParts = new short[frameCount][];
		attackBoxes = new short[frameCount][];
		bodyBoxes = new short[frameCount][];
		
		for (int i = 0; i < frameCount; i++) {
			// A nonzero upper part of this mask means an attack box follows, and a nonzero lower
			// nibble means a body box follows. A missing box stays all zeros.
			int mask = readValue(stream, 0, false);
			attackBoxes[i] = new short[4];
			bodyBoxes[i] = new short[4];
			if ((mask >> 4 & 0xff) > 0)
				for (int j = 0; j < 4; j++)
					attackBoxes[i][j] = (short)readValue(stream, boxValueSize, false);
			if ((mask & 0xf) > 0)
				for (int j = 0; j < 4; j++)
					bodyBoxes[i][j] = (short)readValue(stream, boxValueSize, false);

			// The part count is read as an unsigned short. Each part then has an unsigned-byte
			// flags value and three values of partValueSize width.
			int parts = readValue(stream, 1, true);
			frameParts[i] = new short[parts * 4];
			for (int j = 0; j < parts * 4; j++)
				if (j % 4 == 0)
					frameParts[i][j] = (short)readValue(stream, 0, true);
				else
					frameParts[i][j] = (short)readValue(stream, partValueSize, false);
		}
		
		sequenceFrames = new short[sequenceCount][];
		frameCounts = new byte[sequenceCount];
		extraIndices = new byte[sequenceCount * 5];
		
		for (int i = 0; i < sequenceCount; i++) {
			// The frame count is stored as a byte, and the frame array gets two slots per frame,
			// for index and duration.
			int frames = readValue(stream, 1, false);
			frameCounts[i] = (byte)frames;
			sequenceFrames[i] = new short[frames * 2];
			for (int j = 0; j < frames; j++) {
				sequenceFrames[i][j * 2] = (short)readValue(stream, frameIndexSize, false);
				sequenceFrames[i][j * 2 + 1] = (short)readValue(stream, 0, false);
			}
			
			int mask = readValue(stream, 0, false);
			extraIndices[i * 5 + 0] = (byte)((mask & 0xf0) >> 4);
			if ((mask & 0x0f) != 0)
				for (int j = 1; j < 5; j++)
					extraIndices[i * 5 + j] = (byte)readValue(stream, extraValueSize, false);
		}
		stream.close();
		System.gc();
	}

	/**
	 * Size 0 reads one byte, size 1 reads two bytes, and any other value reads a four-byte int.
	 * unsigned only matters for the first two.
	 */
	private static int readValue(DataInputStream in, int size, boolean unsigned) throws IOException {
		if (size == 0)
			if (unsigned)
				return in.readUnsignedByte();
			else
				return in.readByte();
		if (size == 1)
			if (unsigned)
				return in.readUnsignedShort();
			else
				return in.readShort();
		else
			return in.readInt();
	}
	
	/** Gets a frame from an animation sequence */
	public final int getFrame(int sequence, int index) {
		// Masking with 0xFF keeps the frame index in 0..255, so a stored short of -2 comes back as
		// 254.
		return sequenceFrames[sequence][index << 1] & 0xFF;
	}

	/** Updates a sprite animation */
	public final boolean advance(final int[] state, boolean loop) {
		// state holds the current frame id, sequence, position in the sequence and ticks shown so
		// far, in that order. The tick count is compared with the current frame's duration. With a
		// duration of 3, the first two calls return false and the third call moves on.
		state[3]++;
		if (state[3] < sequenceFrames[state[1]][(state[2] << 1) + 1])
			return false;
		else {
			state[2]++;
			boolean ret = false;
			// Passing the last frame either wraps to 0 (loop) or steps back and holds the last
			// frame. In both cases the call returns true. For example, with 3 frames, index 3
			// becomes 0 or 2.
			if (state[2] > frameCounts[state[1]] - 1) {
				if (loop)
					state[2] = 0;
				else
					state[2]--;
				ret = true;
			}
			state[0] = getFrame(state[1], state[2]);
			state[3] = 0;
			return ret;
		}
	}
	
	/** Draws a sprite from a sprite sheet */
	public final void drawParts(SpriteRenderer renderer, Image[] sheets, int x, int y, int frame, boolean hMirror, boolean vMirror) {
		short[] ptr = frameParts[frame];
		int index = 0;
		for (int i = 0; i < ptr.length; i += 4) {
			// The part's module index picks a five-short record in modules.
			index = ptr[i + 1] * 5;
			int flags = ptr[i] & 0xFF;
			short sheetNum = modules[index];
			short sx = modules[index + 1];
			short sy = modules[index + 2];
			short cx = modules[index + 3];
			short cy = modules[index + 4];
			// A part's own flip bits are XORed with the whole sprite's mirroring, so a part that
			// is already flipped is unflipped when the sprite is mirrored.
			boolean mh = hMirror ^ (flags & 1) != 0;
			boolean mv = vMirror ^ (flags & 2) != 0;
			boolean rot = (flags & 4) != 0;
			// Mirroring the whole sprite reflects each part's offset around the origin (x, y).
			int sourceX = x + (hMirror ? -ptr[i + 2] : ptr[i + 2]);
			int sourceY = y + (vMirror ? -ptr[i + 3] : ptr[i + 3]);
			// A rotated cut-out occupies height by width on screen, so the sizes swap before the
			// draw position is corrected.
			int tmpCX = rot ? cy : cx;
			int tmpCY = rot ? cx : cy;
			// When the region is flipped or rotated, its left edge is shifted by its on-screen
			// width, so the part still lands on the same side of its offset point.
			int dx = sourceX - ((mh ^ rot ? tmpCX : 0));
			int dy = sourceY - ((mv ? tmpCY : 0));
			int tranNum = 0;
			int rotNum = 0;
			if (rot) {
				tranNum = (mh ? 0 : 1) + (mv ? 2 : 0);
				rotNum = 4;
			} else {
				// Without rotation, the sums give Sprite transforms: horizontal flip alone gives 2
				// (TRANS_MIRROR), vertical flip alone gives 1 (TRANS_MIRROR_ROT180), and both give
				// 3 (TRANS_ROT180).
				tranNum = mh ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				rotNum = mv ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
			}
			renderer.drawRegion(sheets[sheetNum], sx, sy, cx, cy, tranNum + rotNum, dx, dy, 0);
		}
	}

	/** Gets a side of an animation frame's attack box */
	public final int getAttackBox(int frame, int part, boolean hMirror) {
		// Indices 0 and 2 are the horizontal edges. Mirroring negates them and swaps them, so a
		// box with edges -5 and 15 becomes -15 and 5, while indices 1 and 3 are unchanged.
		if (hMirror) {
			if (part == 0)
				return -attackBoxes[frame][2];
			if (part == 2)
				return -attackBoxes[frame][0];
			else return attackBoxes[frame][part];
		} else {
			return attackBoxes[frame][part];
		}
	}
	
	/** Gets a side of an animation frame's body box */
	public final int getBodyBox(int frame, int part, boolean hMirror) {
		// Uses the same mirroring rule as getAttackBox, applied to the body box.
		if (hMirror) {
			if (part == 0)
				return -bodyBoxes[frame][2];
			if (part == 2)
				return -bodyBoxes[frame][0];
			else return bodyBoxes[frame][part];
		} else {
			return bodyBoxes[frame][part];
		}
	}
}
