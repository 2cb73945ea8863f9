/*
 * Base for template preview renderers, holding the scale that subclasses pass to the element views
 * they build.
 */
package bratatix.uutemplates.controller;

import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.uiimage.UUImageDesc;

public abstract class TemplatePreviewGenerator {
	private float scale;
	
	public TemplatePreviewGenerator(float scale) {
		this.scale = scale;
	}

	public abstract UUImageDesc create1BppImageForTemplate(final UUTemplate uTemplate, boolean invertImage, boolean rotateImage);

	public abstract void createImagePreviewForTemplate(final UUTemplate uTemplate);

	public float getScale() {
		return scale;
	}

	/**
	 * The new scale applies only to views built after the call, since subclasses read it as each
	 * view is created.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

}
