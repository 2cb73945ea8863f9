package bratatix.uutemplates.view.desktop;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

public class ImageUtils {

	/**
	 * Image from a bitmap with one byte per pixel, row by row, each byte a grey level (0x00 black,
	 * 0xFF white), as TFont.drawText draws it. Returns null for an empty bitmap.
	 */
	public static Image getJavaFXImage(byte[] data, int width, int height) {
		if (data == null || width <= 0 || height <= 0) {
			return null;
		}
		WritableImage image = new WritableImage(width, height);
		PixelWriter writer = image.getPixelWriter();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int grey = data[x + y * width] & 0xFF;
				writer.setArgb(x, y, 0xFF000000 | (grey << 16) | (grey << 8) | grey);
			}
		}
		return image;
	}
}
