/*
 * Picks the desktop view class for an area model by its runtime type and builds it with the given
 * scale.
 */
package bratatix.uutemplates.view.desktop;

import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.ImageCustomizableArea;
import bratatix.uutemplates.model.QRCodeCustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;

public class CustomAreaViewFactory {

	public static UUTemplateElementView createCustomAreaViewForCustomizableArea(CustomizableArea customArea, float scale) {
		
		// A null area, or any CustomizableArea subtype not tested below, matches no branch. The
		// method then returns null, and callers must handle that.
		UUTemplateElementView customAreaView = null;
		if (customArea instanceof TextCustomizableArea) {
			customAreaView = new UUTemplateTextView((TextCustomizableArea)customArea, scale);
		} else if (customArea instanceof BarcodeCustomizableArea) {
			customAreaView = new UUTemplateBarcodeView((BarcodeCustomizableArea)customArea, scale);
		} else if (customArea instanceof QRCodeCustomizableArea) {
			customAreaView = new UUTempalteQRCodeView((QRCodeCustomizableArea)customArea, scale);
		} else if (customArea instanceof ImageCustomizableArea) {
			customAreaView = new UUTemplateImageCustomizableAreaView((ImageCustomizableArea)customArea, scale);
		}
		return customAreaView;
	}
	
}
