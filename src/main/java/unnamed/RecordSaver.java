/*
 * Keeps an int array as bytes in memory and moves it to and from the first record of a named RMS
 * record store. setInts packs four bytes per int, lowest byte first, and getInts rebuilds the ints
 * through ByteUtils.toInt. load replaces the buffer with the stored record, and save replaces the
 * stored record with the buffer.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordSaver {
	
	private String recordName;
	private byte[] data;
	
	public RecordSaver(String name) {
		recordName = name;
	}
	
	public final int[] getInts() {
		if (data == null)
			return null;
		int[] temp = new int[data.length / 4];
		for (int i = 0; i < data.length; i += 4)
			temp[i / 4] = ByteUtils.toInt(data, i, 4);
		return temp;
	}
	
	public final void setInts(int[] ints) {
		data = new byte[ints.length * 4];
		for (int i = 0; i < data.length; i += 4) {
			data[i + 0] = (byte)((ints[i / 4] >>> 0) & 0xff);
			data[i + 1] = (byte)((ints[i / 4] >>> 8) & 0xff);
			data[i + 2] = (byte)((ints[i / 4] >>> 16) & 0xff);
			data[i + 3] = (byte)((ints[i / 4] >>> 24) & 0xff);
		}
	}
	
	public final void load() {
		transfer(0);
	}
	
	public final void save() {
		transfer(1);
	}
	
	/**
	 * Mode 0 reads and mode 1 writes. The store is created if it is missing, and any exception is
	 * printed and swallowed, so callers cannot tell whether the transfer succeeded.
	 */
	private void transfer(int mode) {
		RecordEnumeration enumeration;
		try {
			if (mode == 2) {
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				mode = 1;
			}
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				if (mode == 0) {
					data = store.getRecord(id);
				} else if (mode == 1) {
					// Deleting and re-adding keeps the store at a single record, which load later
					// finds as the first element.
					store.deleteRecord(id);
					store.addRecord(data, 0, data.length);
				}
			} else {
				store.addRecord(data, 0, data.length);
			}
			enumeration.destroy();
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("Exception: error: SaveDocument() " + ex);
		}
	}
}
