/*
 * Draws a template line element as a JavaFX Line whose endpoints come from the model's rectangle
 * origin, its orientation and its length. refreshContent rebuilds position, thickness and colour
 * from the model. setXY writes the new position into the model's rectangle before recomputing the
 * endpoints, so model and node stay in step. Selection raises the drawn stroke width to at least
 * 2, and deselection restores the model thickness.
 */
package bratatix.uutemplates.view.desktop;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import bratatix.uutemplates.model.LineOrientation;
import bratatix.uutemplates.model.UUTemplateElement;
import bratatix.uutemplates.model.UUTemplateLine;

public class UUTemplateLineView extends UUTemplateElementView{
	private Line line;
	
	private UUTemplateLine uuTemplateLine;
	/**
	 * Applied to the node only in refreshContent, so a colour change shows after the next refresh.
	 */
	private Color strokeColor;
	private float strokeWidth;
	
	public UUTemplateLineView(UUTemplateLine uuTemplateLine,float scale) {
		super(scale);
		this.uuTemplateLine = uuTemplateLine;
		line = new Line();
		strokeColor = Color.BLACK;
		refreshContent();
	}

	@Override
	public Node getNode() {
		return line;
	}

	@Override
	public void refreshContent() {
		// Clears any translation on the node so that the start and end coordinates alone place the
		// line.
		line.setTranslateX(0);
		line.setTranslateY(0);
		setUpLine(uuTemplateLine.getRectangle());
		line.setStrokeWidth(uuTemplateLine.getThickness());
		line.setStroke(strokeColor);
	}
	
	@Override
	public void setXY(double newX, double newY){
		Rectangle rect = uuTemplateLine.getRectangle();
		rect.setX(newX);
		rect.setY(newY);
		setUpLine(rect);
	}
	
	/**
	 * Horizontal lines end at (x + length, y) and vertical ones at (x, y + length), and all four
	 * coordinates are shifted by -0.5; for x=10, y=5, length 20, horizontal, the line runs from
	 * (9.5, 4.5) to (29.5, 4.5).
	 */
	private void setUpLine(Rectangle rect){
		double endY,endX;
		if(uuTemplateLine.getOrientation() == LineOrientation.HORIZONTAL){
			endY = rect.getY();
			endX = rect.getX() + uuTemplateLine.getLength();
		}else{
			endY = rect.getY() + uuTemplateLine.getLength();
			endX = rect.getX();
		}
		
		line.setStartX(rect.getX() - 0.5);
		line.setStartY(rect.getY() - 0.5);
		line.setEndX(endX - 0.5);
		line.setEndY(endY - 0.5);
	}

	@Override
	public UUTemplateElement getTemplateElement() {
		return uuTemplateLine;
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	/**
	 * Only stores the colour; the node is repainted with it on the next refreshContent.
	 */
	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	/**
	 * Changes the drawn width only, leaving the model thickness untouched, which lets setSelected
	 * restore it later.
	 */
	public void setStrokeWidth(float width){
		strokeWidth = width;
		line.setStrokeWidth(width);
	}

	public UUTemplateLine getLine() {
		return uuTemplateLine;
	}

	/**
	 * A thickness-1 line is drawn at 2 while selected, a thickness-3 line stays at 3, and
	 * deselecting returns either to its model thickness.
	 */
	@Override
	public void setSelected(boolean selected) {
		if(selected){
			if(uuTemplateLine.getThickness() < 2)
				setStrokeWidth(2);
		}else{
			setStrokeWidth(uuTemplateLine.getThickness());
		}
	}

}
