/*
 * Shows a barcode area as an image, built like the QR view from a PNG rendered from the model's
 * bit matrix. Unlike the QR view, it centres the image inside the area's rectangle and hides it
 * when it is wider than the area.
 */
package bratatix.uutemplates.view.desktop;

import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;

public class UUTemplateBarcodeView extends CustomizableAreaView {

	private ImageView imageView;
	private BarcodeCustomizableArea barcodeArea;
	
	public UUTemplateBarcodeView(BarcodeCustomizableArea barcodeArea, float scale) {
		super(scale);
		this.barcodeArea = barcodeArea;
		this.imageView = new ImageView();
		refreshContent();
	}
	
	@Override
	public void refreshContent() {
		super.refreshContent();

		BitMatrix result = barcodeArea.encode();
		if (result != null) {
		    ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
			try {
				MatrixToImageWriter.writeToStream(result, "PNG", pngOutputStream);
				byte[] pngData = pngOutputStream.toByteArray();
				
				Image img = new Image(new ByteArrayInputStream(pngData));
				
				imageView.setImage(img);
				imageView.setScaleX(this.scale);
				imageView.setScaleY(this.scale);
				
				// center the barcode in the area, hide it if it does not fit
				if (img.getWidth() <= this.getTemplateElement().getRectangle().getWidth()) {
					Rectangle rect = barcodeArea.getRectangle();
					int x = (int) ((rect.getWidth() - img.getWidth()) / 2.0);
					int y = (int) ((rect.getHeight() - img.getHeight()) / 2.0);
					imageView.setX(x);
					imageView.setY(y);
				} else {
					imageView.setImage(null);
				}
				
				// The view is still set as content when the image was cleared, so a too-wide
				// barcode shows an empty view.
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
		return barcodeArea;
	}

	public BarcodeCustomizableArea getBarcodeArea() {
		return barcodeArea;
	}
}
