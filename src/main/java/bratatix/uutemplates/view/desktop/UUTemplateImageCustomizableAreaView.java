/*
 * Shows an image area by putting the model's image into an ImageView fitted to the area's width
 * and height.
 */
package bratatix.uutemplates.view.desktop;

import java.io.File;

import javafx.scene.image.ImageView;

import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.ImageCustomizableArea;

public class UUTemplateImageCustomizableAreaView extends CustomizableAreaView {

	private ImageCustomizableArea imageArea;
	private ImageView imageView;
	
	public UUTemplateImageCustomizableAreaView(ImageCustomizableArea imageArea, float scale) {
		super(scale);
		this.imageArea = imageArea;
		imageView = new ImageView();
		refreshContent();
	}
	
	@Override
	public CustomizableArea getCustomizableArea() {
		return imageArea;
	}

	@Override
	public void refreshContent() {
		super.refreshContent();
		imageView.setImage(imageArea.getImage());
		imageView.setX(0);
		imageView.setY(0);
		// ImageView does not preserve the ratio by default, so the image is stretched to exactly
		// the area's size.
		imageView.setFitHeight(imageArea.getRectangle().getHeight());
		imageView.setFitWidth(imageArea.getRectangle().getWidth());
		setContent(imageView);
	}

	/**
	 * Only updates the model; the shown image changes on the next refreshContent call.
	 */
	public void setImageFile(File imageFile) {
		imageArea.setImageFile(imageFile);
	}

}
