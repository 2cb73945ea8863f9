/*
 * Barcode symbologies an area can use; each maps to a ZXing format.
 */
package bratatix.uutemplates.model;

public enum UUBCType {
	CODE128, CODE39, EAN13;
}
