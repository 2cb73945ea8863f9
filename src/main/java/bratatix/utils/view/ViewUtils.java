/*
 * Small JavaFX view helpers: a rounded-corner clip that follows a region's size, and a file
 * chooser preset for image types.
 */
package bratatix.utils.view;

import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

public class ViewUtils {
	public static void clipChildren(final Region region, final double arc) {
		final Rectangle outputClip = new Rectangle();
		outputClip.setArcWidth(arc);
		outputClip.setArcHeight(arc);
		region.setClip(outputClip);

		// The clip starts at zero size and takes the region's size only once its layout bounds
		// change, then follows every later resize.
		region.layoutBoundsProperty().addListener((ov, oldValue, newValue) -> {
			outputClip.setWidth(newValue.getWidth());
			outputClip.setHeight(newValue.getHeight());
		});
	}

	public static FileChooser getImageFileChooser() {
		FileChooser fileChooser = new FileChooser();
		// Set extension filter
		FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG  (*.jpg)", "*.JPG");
		FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG (*.png)", "*.PNG");
		FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP (*.bmp)", "*.BMP");
		// JPG is added first, so it is the first filter listed.
		fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterPNG, extFilterBMP);
		return fileChooser;
	}

}
