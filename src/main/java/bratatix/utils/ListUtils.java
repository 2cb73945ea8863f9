/*
 * Converts between byte arrays and lists of boxed bytes, keeping element order.
 */
package bratatix.utils;

import java.util.LinkedList;
import java.util.List;

public class ListUtils {

	public static byte[] byteArrayFromList(List<Byte> list) {
		byte[] array = new byte[list.size()];
		int i = 0;
		for (Byte b : list) {
			// A null element in the list throws when it is unboxed.
			array[i++] = b;
		}
		return array;
	}

	public static List<Byte> listFromByteArray(byte[] array) {
		List<Byte> list = new LinkedList<Byte>();
		for (byte b : array) {
			list.add(b);
		}
		return list;
	}
}
