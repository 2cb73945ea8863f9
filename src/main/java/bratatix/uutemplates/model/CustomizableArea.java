/*
 * Abstract base for a named, editable template area that holds a string value and its region type;
 * subclasses supply the validation and the type and subtype indices.
 */
package bratatix.uutemplates.model;

import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

public abstract class CustomizableArea extends UUTemplateElement {
	
	public static float AREA_LENGTH_MIN = 16;
	
	protected String name;
	protected String value;
	protected UURegionType uuRegionType;
	
	public CustomizableArea(UUTemplate template, Rectangle rectangle, String name, String value,
							UURegionType uuRegionType) {
		super(template, rectangle);
		this.name = name;
		this.value = value;
		this.uuRegionType = uuRegionType;
	}

	public abstract int validateInput(String input) throws ValidationException;
	
	public UURegionType getUURegionType() {
		return this.uuRegionType;
	}
	
	public abstract int getTypeIndex();
	public abstract int getSubTypeIndex();
	public abstract boolean setSubTypeIndex(int subType);
	public abstract String getTypeInString();

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * validateInput either returns a status or throws, and value changes only when it returns 0,
	 * so a rejected input leaves the old value in place.
	 */
	public int setValue(String input) throws ValidationException {
		int error = validateInput(input);
		if(error == 0) {
			value = input;
		}
		return error;
	}
}
