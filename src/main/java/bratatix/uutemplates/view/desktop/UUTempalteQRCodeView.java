/*
 * Shows a QR code area as an image. The model encodes its value into a bit matrix, ZXing writes
 * that as PNG bytes, and JavaFX loads the bytes into an ImageView that becomes the pane's content.
 * The constructor renders once; refreshContent must run again after the area changes.
 */
package bratatix.uutemplates.view.desktop;

import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.QRCodeCustomizableArea;

public class UUTempalteQRCodeView extends CustomizableAreaView {

	private QRCodeCustomizableArea qrCodeArea;
	private ImageView imageView;
	
	public UUTempalteQRCodeView(QRCodeCustomizableArea qrCodeArea, float scale) {
		super(scale);
		this.qrCodeArea = qrCodeArea;
		this.imageView = new ImageView();
		refreshContent();
	}
	
	@Override
	public void refreshContent() {
		// Sizes and places the pane from the area's rectangle before the image is rebuilt.
		super.refreshContent();

		BitMatrix result = qrCodeArea.encode();
		// A null matrix, or a failure writing the PNG, leaves the image empty. setContent is not
		// called in those cases, so the pane keeps its previous child.
		if (result != null) {
		    ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
			try {
				MatrixToImageWriter.writeToStream(result, "PNG", pngOutputStream);
				byte[] pngData = pngOutputStream.toByteArray();
				
				Image img = new Image(new ByteArrayInputStream(pngData));

				imageView.setImage(img);
				imageView.setScaleX(this.scale);
				imageView.setScaleY(this.scale);
				imageView.setX(0);
				imageView.setY(0);
				setContent(imageView);
			} catch (IOException e) {
				imageView.setImage(null);
				e.printStackTrace();
			}
		} else {
			imageView.setImage(null);
		}

	}

	@Override
	public CustomizableArea getCustomizableArea() {
		return qrCodeArea;
	}
}
