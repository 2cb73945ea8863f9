/*
 * Lists three tag types, one of which is UUTag_Unknown.
 */
package bratatix.uutemplates.model;

public enum UUTagType {
	UUTag_Unknown,UUTag_UMA_270, UUTag_UMA_420;
}
