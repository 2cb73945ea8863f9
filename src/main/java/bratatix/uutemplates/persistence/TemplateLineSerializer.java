/*
 * Converts template lines to and from XML "line" elements, storing orientation, origin, length and
 * thickness. On reading, the length and thickness are mapped back onto the rectangle's width and
 * height according to orientation.
 */
package bratatix.uutemplates.persistence;

import javafx.scene.shape.Rectangle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import bratatix.uutemplates.model.LineOrientation;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateLine;

public class TemplateLineSerializer {

	public Element serializeUTemplateLine(UUTemplateLine uTemplateLine, Document document) {
		Element lineElement = document.createElement("line");
		String lineType = uTemplateLine.getOrientation() == LineOrientation.HORIZONTAL ? "horizontal" : "vertical";
		lineElement.setAttribute("type", lineType);
		lineElement.setAttribute("x", Double.toString(uTemplateLine.getRectangle().getX()));
		lineElement.setAttribute("y", Double.toString(uTemplateLine.getRectangle().getY()));
		// Length and thickness come from the line's own getters, not from the rectangle's width
		// and height.
		lineElement.setAttribute("length", Float.toString(uTemplateLine.getLength()));
		lineElement.setAttribute("thickness", Float.toString(uTemplateLine.getThickness()));
		return lineElement;
	}
	
	public UUTemplateLine createLineFromNode(Element lineNode, UUTemplate utemplate) {
		UUTemplateLine uTemplateLine = null;
		String lineType = lineNode.getAttribute("type");
		// Any type other than exactly "horizontal" is read as vertical.
		LineOrientation lineOrientation = lineType.compareTo("horizontal") == 0 ? LineOrientation.HORIZONTAL : LineOrientation.VERTICAL;
		float lineX = Float.parseFloat(lineNode.getAttribute("x"));
		float lineY = Float.parseFloat(lineNode.getAttribute("y"));
		float length = Float.parseFloat(lineNode.getAttribute("length"));
		float thickness = 1f;
		if (lineNode.hasAttribute("thickness")) {
			thickness = Float.parseFloat(lineNode.getAttribute("thickness"));
		}
		Rectangle rect = null;
		// Horizontal lines run along x, so length is the width; vertical lines swap the two. For
		// example, x=10, y=20, length 50, thickness 2 gives Rectangle(10, 20, 2, 50).
		if (lineOrientation == LineOrientation.HORIZONTAL) {
			rect = new Rectangle(lineX, lineY, length, thickness);
		} else {
			rect = new Rectangle(lineX, lineY, thickness, length);
		}
		
		uTemplateLine = new UUTemplateLine(utemplate, rect, lineOrientation);
		
		return uTemplateLine;
	}
}
