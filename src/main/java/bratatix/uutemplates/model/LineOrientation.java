/*
 * Two orientations a line can take: horizontal or vertical.
 */
package bratatix.uutemplates.model;

public enum LineOrientation {
	HORIZONTAL,
	VERTICAL;
}
