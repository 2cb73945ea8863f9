/*
 * Base for anything placed on a template: a reference to its owning UUTemplate and the Rectangle
 * giving its position and size, which overlap checks compare.
 */
package bratatix.uutemplates.model;

import javafx.scene.shape.Rectangle;

public class UUTemplateElement {
	UUTemplate template;
	Rectangle rectangle;
	
	public UUTemplateElement(UUTemplate template, Rectangle rectangle) {
		this.template = template;
		this.rectangle = rectangle;
	}
		
	public UUTemplate getTemplate() {
		return template;
	}
	
	public void setTemplate(UUTemplate template) {
		this.template = template;
	}
	
	public Rectangle getRectangle() {
		return rectangle;
	}
	
	public void setRectangle(Rectangle rectangle) {
		this.rectangle =rectangle;
	}
}
