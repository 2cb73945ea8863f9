/*
 * Region kinds with numeric codes, which the area classes return from getTypeIndex.
 */
package bratatix.uutemplates.model;

public enum UURegionType {
	UURT_NONE(0), UURT_TEXT(1), UURT_QR(2), UURT_BC(3), UURT_IMG(4), UURT_END(15);
	
	private final int value;
	
	UURegionType(int newValue) {
		value = newValue;
	}
	
	public int getValue() {
		return value;
	}
}
