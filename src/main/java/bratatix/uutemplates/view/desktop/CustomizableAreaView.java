/*
 * Base view for area models: a Pane whose size and position mirror the area's rectangle, while
 * subclasses supply the model and the child node to show. refreshContent lays the pane out from
 * the rectangle. setXY writes a new position to both the model and the pane so the two stay in
 * step.
 */
package bratatix.uutemplates.view.desktop;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.UUTemplateElement;

public abstract class CustomizableAreaView extends UUTemplateElementView {

	protected Pane pane;
	protected static final String CSS_CLASS_SELECTED_AREA = "selected-area";
	
	public CustomizableAreaView(float scale) {
		super(scale);
		pane = new Pane();
	}
	
	public abstract CustomizableArea getCustomizableArea();
	
	@Override
	public Node getNode() {
		return pane;
	}
	
	protected void setContent(Node node) {
		// Clearing first keeps the pane to a single child, so repeated refreshes replace the
		// content instead of stacking it.
		pane.getChildren().clear();
		pane.getChildren().add(node);
	}
	
	@Override
	public void refreshContent() {
		Rectangle rect = getCustomizableArea().getRectangle();
		pane.setPrefHeight(rect.getHeight());
		pane.setPrefWidth(rect.getWidth());
		// Translation is reset so the pane's position depends only on layoutX/layoutY, which are
		// also the values setXY drives.
		pane.setTranslateX(0);
		pane.setTranslateY(0);
		pane.setLayoutX(rect.getX());
		pane.setLayoutY(rect.getY());
	}
	
	@Override
	public UUTemplateElement getTemplateElement() {
		return this.getCustomizableArea();
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			getNode().getStyleClass().add(CustomizableAreaView.CSS_CLASS_SELECTED_AREA);
		} else {
			getNode().getStyleClass().remove(CustomizableAreaView.CSS_CLASS_SELECTED_AREA);
		}
	}
	
	@Override
	public void setXY(double newX, double newY) {
		getTemplateElement().getRectangle().setX(newX);
		getTemplateElement().getRectangle().setY(newY);
		pane.setLayoutX(newX);
		pane.setLayoutY(newY);
	}

}
