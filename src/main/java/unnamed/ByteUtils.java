package unnamed;

public final class ByteUtils {
	
	private ByteUtils() {}
	
	/** Reads an int of len bytes stored low byte first */
	public static int toInt(byte[] data, int off, int len) {
		// Little-endian: bytes {0x34, 0x12} with len 2 give 0x1234; len 0 gives 0.
		int value = 0;
		for (int i = len - 1; i >= 0; i--)
			value = (value << 8) | (data[off + i] & 0xff);
		return value;
	}
}
