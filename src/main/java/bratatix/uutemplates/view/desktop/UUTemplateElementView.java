/*
 * Base for every element view: holds the display scale and, once interaction is enabled, lets the
 * user drag the element within bounds. A press records the pointer's scene position and the
 * element's rectangle origin. Each drag adds the pointer's movement since the press to that
 * origin, clamps the result and calls setXY. The delegate is notified on both press and drag.
 */
package bratatix.uutemplates.view.desktop;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import bratatix.uutemplates.model.UUTemplateElement;

public abstract class UUTemplateElementView {

	
	protected float scale;
	/**
	 * Set by setUserInteractionEnabled; the mouse handlers report to it.
	 */
	CustomizableAreaViewDelegate delegate;
	
	double sceneOffsetX;
	double sceneOffsetY;
	
	double orgSceneX;
	double orgSceneY;

	double minX;
	double minY;
	double maxX;
	double maxY;
	
	public UUTemplateElementView(float scale) {
		super();
		this.scale = scale;
		this.delegate = null;
	}

	public abstract Node getNode();

	public abstract void refreshContent();

	public abstract void setXY(double newX, double newY);

	public void setUserInteractionEnabled(boolean enabled, CustomizableAreaViewDelegate delegate, int minX, int minY, int maxX, int maxY) {
		if (enabled) {
			this.delegate = delegate;
			// Handlers and bounds are installed only when a delegate is given.
			if (this.delegate != null) {
				Node node = getNode();
				node.setOnMousePressed(onMousePressedEventHandler);  
				node.setOnMouseDragged(onMouseDraggedEventHandler);
				this.minX = minX;
				this.minY = minY;
				this.maxX = maxX;
				this.maxY = maxY;
			}
		} else {
			this.delegate = null;
			getNode().setOnMousePressed(null);
			getNode().setOnMouseDragged(null);
		}
	}
	
	public void setDisabled(boolean disabled) {
		getNode().setDisable(disabled);
	}
	
	public abstract UUTemplateElement getTemplateElement();
	public abstract void setSelected(boolean selected);
	
	EventHandler<MouseEvent> onMousePressedEventHandler = new EventHandler<MouseEvent>() {
	        @Override
	        public void handle(MouseEvent t) {
	            orgSceneX = t.getSceneX();
	            orgSceneY = t.getSceneY();
	            sceneOffsetX = getTemplateElement().getRectangle().getX();
	            sceneOffsetY = getTemplateElement().getRectangle().getY();
	            delegate.areaClicked(UUTemplateElementView.this);
	            // Consuming the event stops the press from reaching handlers on parent nodes.
	            t.consume();
	        }
	    };
	 
	    EventHandler<MouseEvent> onMouseDraggedEventHandler = 
	    new EventHandler<MouseEvent>() {
	        @Override
	        public void handle(MouseEvent t) {
	            // Scene offsets are applied unscaled. For example, with bounds 0..300 and width
	            // 50, a press at sceneX 100 with x at 240, dragged to sceneX 150, gives newX = 240
	            // + 50 = 290. Since 290 + 50 > 300, it is clamped to 250.
	            double offsetX = t.getSceneX() - orgSceneX;
	            double offsetY = t.getSceneY() - orgSceneY;
	            double newX = sceneOffsetX + offsetX;
	            double newY = sceneOffsetY + offsetY;
	 
	            // keep the element inside the allowed bounds
	            if (newX < minX) {
	            	newX = minX;
	            } else if (newX + getTemplateElement().getRectangle().getWidth() > maxX) {
	            	newX = maxX - getTemplateElement().getRectangle().getWidth();
	            }
				
				if (newY < minY) {
					newY = minY;
				} else if (newY + getTemplateElement().getRectangle().getHeight() > maxY) {
					newY = maxY - getTemplateElement().getRectangle().getHeight();
				}

	            setXY(newX, newY);
	            delegate.areaMoved(UUTemplateElementView.this);
	            t.consume();
	        }
	    };
	
}
