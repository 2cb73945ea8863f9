/*
 * Models a text area drawn in one of eight fonts: four sizes, each in a normal and an inverted
 * form. The font choice drives the point size, the black-on-white or white-on-black colors, the
 * subtype index and the type label. uufontTypes and uufontStrings are parallel lists, so a subtype
 * index is a list position, not the enum's numeric value. validateInput checks the character count
 * and the rendered width of the Shift_JIS bytes against the rectangle before the base setValue
 * stores the text.
 */
package bratatix.uutemplates.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

import bratatix.uutemplates.model.fonts.TFont;

public class TextCustomizableArea extends CustomizableArea {
	
	private UURegionFontType fontType = UURegionFontType.KG16;
	public static final int UUCOMMAND_MAX_TEXT_LENGTH = 44;
	
	/**
	 * Position here is the subtype index, so KG32Inverted is index 6 although its enum value is
	 * 192.
	 */
	public static final ArrayList<UURegionFontType> uufontTypes = new ArrayList<UURegionFontType>(Arrays.asList(UURegionFontType.KG16,
																																																							 UURegionFontType.KG24,
																																																							 UURegionFontType.KG32,
																																																							 UURegionFontType.KG48,
																																																							 UURegionFontType.KG16Inverted,
																																									  UURegionFontType.KG24Inverted,
																																									  UURegionFontType.KG32Inverted,
																																									  UURegionFontType.KG48Inverted));
	
	/**
	 * Labels must stay in the same order as uufontTypes, because both lists are read by the same
	 * index.
	 */
	public static final ArrayList<String> uufontStrings = new ArrayList<String>(Arrays.asList("KG16", "KG24",
																																														 "KG32", "KG48",
																																														 "KG16 Inverted", "KG24 Inverted",
																																														 "KG32 Inverted", "KG48 Inverted"));
	
	public TextCustomizableArea(UUTemplate template, Rectangle rectangle, String name, String value) {
		super(template, rectangle, name, value, UURegionType.UURT_TEXT);
	}
	
	/**
	 * Plain and inverted variants share a size, and the default branch returns 16.
	 */
	public int getFontSize() {
		switch (fontType) {
			case KG16:
			case KG16Inverted:
				return 16;
			case KG24:
			case KG24Inverted:
				return 24;
			case KG32:
			case KG32Inverted:
				return 32;
			case KG48:
			case KG48Inverted:
				return 48;
			default:
				return 16;
		}
	}

	@Override
	public int validateInput(String input) throws ValidationException {
		int status = 0;
		String errReason = "";
		// The 44 limit is checked against Java chars, not encoded bytes.
		if(input.length() > UUCOMMAND_MAX_TEXT_LENGTH) {
			status += 1;
			errReason += status + "- Exceeded maximum input length (" +
					UUCOMMAND_MAX_TEXT_LENGTH + " characters)\n";
		}
		
		try {
			// The width from TFont.sjisTextWidth is multiplied by the font size and then halved in
			// integer arithmetic; a width of 10 in KG24 gives 10*24/2 = 120, which fails in a
			// rectangle narrower than 120.
			if((TFont.sjisTextWidth(input.getBytes("SJIS")) * getFontSize() / 2) > getRectangle().getWidth()) {
				status+=1;
				errReason += status + "-Text is too long for available space \n";
			}
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding counts as an error but adds no reason text to the exception
			// message.
			status+=1;
			e.printStackTrace();
		}
		
		// Any error throws, so a normal return is always 0.
		if(status > 0) {
			throw new ValidationException(errReason);
		}
		
		return status;
	}

	public Color getBackgroundColor() {
		switch (fontType) {
			case KG16:
			case KG24:
			case KG32:
			case KG48:
				return Color.WHITE;
			case KG16Inverted:
			case KG24Inverted:
			case KG32Inverted:
			case KG48Inverted:
				return Color.BLACK;
			default:
				return Color.WHITE;
		}
	}
	
	public Color getTextColor() {
		switch (fontType) {
			case KG16:
			case KG24:
			case KG32:
			case KG48:
				return Color.BLACK;
			case KG16Inverted:
			case KG24Inverted:
			case KG32Inverted:
			case KG48Inverted:
				return Color.WHITE;
			default:
				return Color.WHITE;
		}
	}
	
	@Override
	public int getTypeIndex() {
		return UURegionType.UURT_TEXT.getValue();
	}
	
	@Override
	public int getSubTypeIndex() {
		return indexOfFontType(fontType);
	}
	
	@Override
	public String getTypeInString() {
		return "Text with font "+stringForFontWithUUType(fontType);
	}
	
	public static final int indexOfFontType(UURegionFontType uuRegionFontType) {
		return uufontTypes.indexOf(uuRegionFontType);
	}
	
	public static final UURegionFontType uufontTypeWithIndex(int idx) {
		return uufontTypes.get(idx);
	}
	
	public static final String stringForFontWithIndex(int idx) {
		return uufontStrings.get(idx);
	}
	
	/**
	 * Every enum constant appears in uufontTypes, so a non-null font always finds a label.
	 */
	public static final String stringForFontWithUUType(UURegionFontType uuRegionFontType) {
		int idx = indexOfFontType(uuRegionFontType);
		
		return stringForFontWithIndex(idx);
	}
	
	public UURegionFontType getFontType() {
		return fontType;
	}
	
	public void setFontType(UURegionFontType fontType) {
		this.fontType = fontType;
	}
	
	@Override
	public boolean setSubTypeIndex(int subType) {
		// Indices out of range return false and keep the current font.
		if((subType >=0) && (subType < uufontTypes.size())) {
			fontType = uufontTypeWithIndex(subType);
			return true;
		} else {
			//Not a valid subtype
			return false;
	
		}
	}
}
