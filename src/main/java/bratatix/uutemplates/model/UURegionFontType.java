/*
 * Each font carries a numeric code, and every inverted code equals its plain counterpart's code
 * plus 64.
 */
package bratatix.uutemplates.model;

public enum UURegionFontType {
	KG16(0), KG24(1), KG32(128), KG48(129),
	KG16Inverted(64), KG24Inverted(65), KG32Inverted(192), KG48Inverted(193);
	
	private final int         value;
	
	UURegionFontType(int newValue) {
		value = newValue;
	}
	
	public int getValue() {
		return value;
	}
}
