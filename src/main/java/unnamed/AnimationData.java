package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A structure for sprite animation data */
public final class AnimationData {
	
	private String[] strings;
	private short[] shortTable;
	private short[][] frameParts;
	private short[][] sequenceFrames;
	private short[][] anchorX;
	private short[][] anchorY;
	public byte[] frameCounts;
	private byte[] extraIndices;
	
	public final void load(String path) throws IOException {
		DataInputStream stream = new DataInputStream(GameCanvas.openResource(path.getClass(), path));
		int bytesPerString = readValue(stream, 0, true);
		int bytesPerShort = readValue(stream, 0, true);
		int shortRecordCount = readValue(stream, 1, true);
		int shortValueSize = readValue(stream, 0, true);
		int frameCount = readValue(stream, 1, true);
		int frameValueSize = readValue(stream, 0, true);
		int anchorValueSize = readValue(stream, 0, true);
		int sequenceCount = readValue(stream, 1, true);
		int sequenceValueSize = readValue(stream, 0, true);
		
		strings = new String[bytesPerString];
		for (int i = 0; i < bytesPerString; i++)
			strings[i] = stream.readUTF();
			
		shortTable = new short[shortRecordCount * 5];
		for (int i = 0; i < shortRecordCount * 5; i++)
			shortTable[i] = (short)readValue(stream, bytesPerShort, true);
		
		frameParts = new short[frameCount][];
		anchorX = new short[frameCount][];
		anchorY = new short[frameCount][];
		
		for (int i = 0; i < frameCount; i++) {
			int mask = readValue(stream, 0, false);
			anchorX[i] = new short[4];
			anchorY[i] = new short[4];
			if ((mask >> 4 & 0xff) > 0)
				for (int j = 0; j < 4; j++)
					anchorX[i][j] = (short)readValue(stream, shortValueSize, false);
			if ((mask & 0xf) > 0)
				for (int j = 0; j < 4; j++)
					anchorY[i][j] = (short)readValue(stream, shortValueSize, false);

			int parts = readValue(stream, 1, true);
			frameParts[i] = new short[parts * 4];
			for (int j = 0; j < parts * 4; j++)
				if (j % 4 == 0)
					frameParts[i][j] = (short)readValue(stream, 0, true);
				else
					frameParts[i][j] = (short)readValue(stream, frameValueSize, false);
		}
		
		sequenceFrames = new short[sequenceCount][];
		frameCounts = new byte[sequenceCount];
		extraIndices = new byte[sequenceCount * 5];
		
		for (int i = 0; i < sequenceCount; i++) {
			int frames = readValue(stream, 1, false);
			frameCounts[i] = (byte)frames;
			sequenceFrames[i] = new short[frames * 2];
			for (int j = 0; j < frames; j++) {
				sequenceFrames[i][j * 2] = (short)readValue(stream, anchorValueSize, false);
				sequenceFrames[i][j * 2 + 1] = (short)readValue(stream, 0, false);
			}
			
			int mask = readValue(stream, 0, false);
			extraIndices[i * 5 + 0] = (byte)((mask & 0xf0) >> 4);
			if ((mask & 0x0f) != 0)
				for (int j = 1; j < 5; j++)
					extraIndices[i * 5 + j] = (byte)readValue(stream, sequenceValueSize, false);
		}
		stream.close();
		System.gc();
	}

	private static int readValue(DataInputStream in, int seenType, boolean isShort) throws IOException {
		if (seenType == 0)
			if (isShort)
				return in.readUnsignedByte();
			else
				return in.readByte();
		if (seenType == 1)
			if (isShort)
				return in.readUnsignedShort();
			else
				return in.readShort();
		else
			return in.readInt();
	}
	
	/** Gets a frame from an animation sequence */
	public final int getFrame(int num, int value) {
		return sequenceFrames[num][value << 1] & 0xFF;
	}

	/** Updates a sprite animation */
	public final boolean advance(final int[] arg, boolean flag) {
		arg[3]++;
		if (arg[3] < sequenceFrames[arg[1]][(arg[2] << 1) + 1])
			return false;
		else {
			arg[2]++;
			boolean ret = false;
			if (arg[2] > frameCounts[arg[1]] - 1) {
				if (flag)
					arg[2] = 0;
				else
					arg[2]--;
				ret = true;
			}
			arg[0] = getFrame(arg[1], arg[2]);
			arg[3] = 0;
			return ret;
		}
	}
	
	/** Draws a sprite from a sprite sheet */
	public final void drawParts(SpriteRenderer image, Image[] sheets, int x, int y, int frame, boolean hMirror, boolean vMirror) {
		short[] ptr = frameParts[frame];
		int index = 0;
		for (int i = 0; i < ptr.length; i += 4) {
			index = ptr[i + 1] * 5;
			int numA = ptr[i] & 0xFF;
			short sheetNum = shortTable[index];
			short sx = shortTable[index + 1];
			short sy = shortTable[index + 2];
			short cx = shortTable[index + 3];
			short cy = shortTable[index + 4];
			boolean mh = hMirror ^ (numA & 1) != 0;
			boolean mv = vMirror ^ (numA & 2) != 0;
			boolean rot = (numA & 4) != 0;
			int sourceX = x + (hMirror ? -ptr[i + 2] : ptr[i + 2]);
			int sourceY = y + (vMirror ? -ptr[i + 3] : ptr[i + 3]);
			int tmpCX = rot ? cy : cx;
			int tmpCY = rot ? cx : cy;
			int dx = sourceX - ((mh ^ rot ? tmpCX : (short)0));
			int dy = sourceY - ((mv ? tmpCY : (short)0));
			int tranNum = 0;
			int rotNum = 0;
			if (rot) {
				tranNum = (mh ? 0 : 1) + (mv ? 2 : 0);
				rotNum = 4;
			} else {
				tranNum = mh ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				rotNum = mv ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
			}
			image.drawRegion(sheets[sheetNum], sx, sy, cx, cy, tranNum + rotNum, dx, dy, 0);
		}
	}

	/** Gets an animation frame's X anchor */
	public final int getAnchorX(int frame, int part, boolean hMirror) {
		if (hMirror) {
			if (part == 0)
				return -anchorX[frame][2];
			if (part == 2)
				return -anchorX[frame][0];
			else return anchorX[frame][part];
		} else {
			return anchorX[frame][part];
		}
	}
	
	/** Gets an animation frame's Y anchor */
	public final int getAnchorY(int frame, int part, boolean hMirror) {
		if (hMirror) {
			if (part == 0)
				return -anchorY[frame][2];
			if (part == 2)
				return -anchorY[frame][0];
			else return anchorY[frame][part];
		} else {
			return anchorY[frame][part];
		}
	}
}
