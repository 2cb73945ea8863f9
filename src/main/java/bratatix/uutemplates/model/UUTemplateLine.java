/*
 * A straight line on a template, stored as a rectangle whose long side depends on its orientation.
 */
package bratatix.uutemplates.model;

import javafx.scene.shape.Rectangle;

public class UUTemplateLine extends UUTemplateElement {
	public static final float LINE_LENGTH_MIN = 16;
	public static final float LINE_THICKNESS_MAX = 5;
	
	private LineOrientation orientation;
	
	
	public UUTemplateLine(UUTemplate template, Rectangle rectangle, LineOrientation orientation) {
		super(template, rectangle);
		this.orientation = orientation;
	}
	
	/**
	 * Horizontal lines measure length on the width and thickness on the height; any other
	 * orientation swaps the two, and setLength changes only the length side.
	 */
	public float getLength() {
		if (this.orientation == LineOrientation.HORIZONTAL) {
			return (float)super.rectangle.getWidth();
		} else {
			return (float)super.rectangle.getHeight();
		}
	}
	
	public void setLength(float length) {
		if (this.orientation == LineOrientation.HORIZONTAL) {
			super.rectangle.setWidth(length);
		} else {
			super.rectangle.setHeight(length);
		}
	}
	
	public float getThickness() {
		if (this.orientation == LineOrientation.HORIZONTAL) {
			return (float)super.rectangle.getHeight();
		} else {
			return (float)super.rectangle.getWidth();
		}
	}
	
	public LineOrientation getOrientation() {
		return orientation;
	}
	
}
