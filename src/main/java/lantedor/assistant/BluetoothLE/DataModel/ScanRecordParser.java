package lantedor.assistant.BluetoothLE.DataModel;

import java.util.ArrayList;

/**
 * Splits a raw advertisement into its AD structures, each [length][type][length - 1 data bytes].
 * A zero length or the end of the record stops the walk.
 */
public class ScanRecordParser {

	/**
	 * One entry per AD structure, in record order, each ending in "Data:" and the structure's data
	 * as continuous hex, two digits a byte.
	 */
	public static ArrayList<String> getAdvertisements(byte[] scanRecord) {
		ArrayList<String> result = new ArrayList<String>();
		int i = 0;
		while (scanRecord != null && i < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			// A structure whose last byte, at i + length, would lie past the record's end is
			// dropped, and so is everything after it.
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			StringBuilder data = new StringBuilder();
			// Data starts after the length and type bytes, so a length of 1 gives a type with
			// empty data.
			for (int j = i + 2; j <= i + length; j++) {
				data.append(String.format("%02X", scanRecord[j]));
			}
			result.add("Type:" + String.format("%02X", scanRecord[i + 1]) + " Data:" + data);
			i += length + 1;
		}
		return result;
	}
}
