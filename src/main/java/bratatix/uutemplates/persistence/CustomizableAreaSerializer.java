/*
 * Converts template areas to and from XML "area" elements. createAreaFromNode reads the type,
 * subtype, name and geometry attributes plus the text content, and builds the matching area model.
 * serializeCustomizableArea writes the same attributes back, turning the area's type index into a
 * type name through XML_AREA_TYPES. Both methods share that name table as the file format, so a
 * name written by one must be matched by the other.
 */
package bratatix.uutemplates.persistence;

import javafx.scene.shape.Rectangle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.ImageCustomizableArea;
import bratatix.uutemplates.model.QRCodeCustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.UUTemplate;

public class CustomizableAreaSerializer {

	/**
	 * Indexed by the area's type index: 0 is NONE, 1 TEXT, 2 QR, 3 BC, 4 IMAGE. The reader has no
	 * branch for NONE.
	 */
	private static final String[] XML_AREA_TYPES = { "NONE", "TEXT", "QR", "BC", "IMAGE"};

	/**
	 * Returns null for an index outside 0..4 rather than throwing.
	 */
	private static String getNameForAreaType(int areaType) {
		String name = null;
		if (areaType >= 0 && areaType < XML_AREA_TYPES.length) {
			name = XML_AREA_TYPES[areaType];
		}
		return name;
	}
	
	public CustomizableArea createAreaFromNode(Element areaNode, UUTemplate utemplate) {
		CustomizableArea customizableArea = null;
		String areaType = areaNode.getAttribute("type");
		// A subtype, x, y, width or height attribute that is missing or not numeric makes these
		// parses throw NumberFormatException.
		int areaSubType = Integer.parseInt(areaNode.getAttribute("subtype"));
		String areaName = areaNode.getAttribute("name");
		float areaX = Float.parseFloat(areaNode.getAttribute("x"));
		float areaY = Float.parseFloat(areaNode.getAttribute("y"));
		float areaW = Float.parseFloat(areaNode.getAttribute("width"));
		float areaH = Float.parseFloat(areaNode.getAttribute("height"));
		String areaValue = areaNode.getTextContent();
		Rectangle rect = new Rectangle(areaX, areaY, areaW, areaH);
		
		// An exact, case-sensitive match on the type name. NONE or any unknown name falls through
		// every branch, and the method returns null. The subtype is used only for TEXT (font) and
		// BC (barcode type).
		if (areaType.compareTo("TEXT") == 0) {
			TextCustomizableArea tca = new TextCustomizableArea(utemplate, rect, areaName, areaValue);
			tca.setFontType(TextCustomizableArea.uufontTypeWithIndex(areaSubType));
			customizableArea = tca;
		} else if (areaType.compareTo("BC") == 0) {
			BarcodeCustomizableArea bca = new BarcodeCustomizableArea(utemplate, rect, areaName, areaValue, BarcodeCustomizableArea.uubarcodeTypeWithIndex(areaSubType));
			customizableArea = bca;
		} else if (areaType.compareTo("QR") == 0) {
			QRCodeCustomizableArea qra = new QRCodeCustomizableArea(utemplate, rect, areaName, areaValue);
			customizableArea = qra;
		} else if (areaType.compareTo("IMAGE") == 0) {
			ImageCustomizableArea img = new ImageCustomizableArea(utemplate, rect, areaName, areaValue);
			customizableArea = img;
		}
		
		return customizableArea;
	}

	public Element serializeCustomizableArea(CustomizableArea customArea, Document document) {
		Element areaElement = document.createElement("area");
		
		areaElement.setAttribute("name", customArea.getName());		
		areaElement.setAttribute("type", getNameForAreaType(customArea.getTypeIndex()));
		areaElement.setAttribute("subtype", Integer.toString(customArea.getSubTypeIndex()));		
		areaElement.setAttribute("x", Double.toString(customArea.getRectangle().getX()));
		areaElement.setAttribute("y", Double.toString(customArea.getRectangle().getY()));
		areaElement.setAttribute("width", Double.toString(customArea.getRectangle().getWidth()));
		areaElement.setAttribute("height", Double.toString(customArea.getRectangle().getHeight()));
		areaElement.setTextContent(customArea.getValue());
		
		return areaElement;
	}
}
