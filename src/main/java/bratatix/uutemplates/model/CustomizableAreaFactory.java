/*
 * Builds an empty customizable area of the requested region type, with a blank name and value, and
 * picks its font or barcode symbology from the subtype index.
 */
package bratatix.uutemplates.model;

import javafx.scene.shape.Rectangle;

public class CustomizableAreaFactory {
	
	public static CustomizableArea createCustomizableAreaForTemplate(UUTemplate uTemplate,
																									UURegionType areaType,
																									int areaSubtype,
																									Rectangle rect) {
		// Stays null for types other than text, barcode and QR, such as UURT_IMG, so callers must
		// handle a null result.
		CustomizableArea newArea = null;
		
		if(areaType == UURegionType.UURT_TEXT) {
			 TextCustomizableArea textArea = new TextCustomizableArea(uTemplate,
					 																			rect,
					 																			"",
					 																			"");
			 // areaSubtype is a position in the font list, so 4 selects KG16Inverted; values out
			 // of range throw from ArrayList.get.
			 textArea.setFontType(TextCustomizableArea.uufontTypeWithIndex(areaSubtype));
			 newArea = textArea;
		} else if(areaType == UURegionType.UURT_BC) {
			BarcodeCustomizableArea bcArea = new BarcodeCustomizableArea(uTemplate,
																																						 rect,
																																						 "",
																																						 "",
																													  	BarcodeCustomizableArea.uubarcodeTypeWithIndex(areaSubtype));
			newArea = bcArea;
		} else if(areaType == UURegionType.UURT_QR) {
			// The QR area ignores areaSubtype and takes version 3 with correction level L.
			QRCodeCustomizableArea qrArea = new QRCodeCustomizableArea(uTemplate,
					 																													  rect,
					 																													  "",
					 																													  "");
			newArea = qrArea;
		}
		
		return newArea;
	}
}
