/*
 * Renders templates with JavaFX on the desktop. fillCanvas turns a template's areas and lines into
 * view nodes on a pane, and the two renderers snapshot such a pane on a white background.
 * create1BppImageForTemplate packs that snapshot into a one-bit-per-pixel byte array, while
 * getImageViewOfTemplate wraps it in an ImageView fitted to a target box.
 */
package bratatix.uutemplates.controller.desktop;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.LinkedList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import bratatix.uutemplates.controller.TemplatePreviewGenerator;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateLine;
import bratatix.uutemplates.model.uiimage.UUImageDesc;
import bratatix.uutemplates.view.desktop.CustomAreaViewFactory;
import bratatix.uutemplates.view.desktop.UUTemplateElementView;
import bratatix.uutemplates.view.desktop.UUTemplateLineView;

public class DesktopTemplatePreviewGenerator extends TemplatePreviewGenerator {
	public DesktopTemplatePreviewGenerator(float scale) {
		super(scale);
	}

	@Override
	public UUImageDesc create1BppImageForTemplate(final UUTemplate uTemplate, boolean invertImage,
			boolean rotateImage) {
		Pane pane = new Pane();
		int height = uTemplate.getHeight();
		int width = uTemplate.getWidth();
		pane.setPrefSize(width, height);
		pane.setMaxSize(width, height);
		pane.setMinSize(width, height);
		pane.setOpacity(1);

		// Only fixed areas and lines are drawn; customizable areas are left out of the packed
		// image.
		fillCanvas(uTemplate, pane, false, true, true,false, true);
		if (rotateImage) {
			pane.setRotate(-90);
			// swap width and height
			width = width ^ height;
			height = width ^ height;
			width = width ^ height;
			pane.setPrefSize(width, height);
			pane.setMaxSize(width, height);
			pane.setMinSize(width, height);
		}
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.WHITE);
		WritableImage snapshot = new WritableImage(width, height);
		pane.snapshot(parameters, snapshot);
		BufferedImage renderedImage = SwingFXUtils.fromFXImage(snapshot, null);
		byte mask = invertImage ? (byte) 0xff : 0;
		int pixel[] = null;
		Raster raster = renderedImage.getData();
		int dataW = width / 8;
		// Bytes per row round up, e.g. a width of 20 gives 3 bytes with 4 padding bits.
		dataW = dataW * 8 < width ? (dataW + 1) : dataW;
		byte data[] = new byte[dataW * height];
		int dataI = 0;
		// pack pixels into bytes, one bit per pixel, rows bottom-up; dark pixels set the bit
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x = x + 8) {
				byte b = 0;
				byte pxB = 0;
				for (int bi = 0; bi < 8; bi++) {
					b = (byte) (b << 1);
					pxB = 0; // padding bits past the row's end stay 0
					if (x + bi < width) {
						pixel = raster.getPixel(x + bi, height - 1 - y, pixel);
						// A bit is 1 only when red, green and blue are all below 128; bits fill
						// from the most significant end of the byte.
						pxB = (byte) (((pixel[0] < 128 ? 1 : 0) & (pixel[1] < 128 ? 1 : 0) & (pixel[2] < 128 ? 1
								: 0)) != 0 ? 1 : 0);
					}
					b = (byte) (b | pxB);
				}
				// When inverting, the mask flips every bit of the byte, padding bits included.
				data[dataI] = (byte) (b ^ mask);
				dataI++;
			}
		}
		// (width + 7) >>> 3 equals dataW for non-negative widths.
		return new UUImageDesc(data, (width + 7) >>> 3, height, width);
	}

	@Override
	public void createImagePreviewForTemplate(final UUTemplate uTemplate) {
		
	}
	/**
	 * Renders the chosen element kinds and scales the result to fit inside targetW by targetH
	 * without changing its aspect ratio.
	 */
	public ImageView getImageViewOfTemplate(final UUTemplate uTemplate, int targetW, int targetH,
			boolean withCustomizableAreas, boolean withFixedAreas, boolean withLines) {
		Pane pane = new Pane();
		int height = uTemplate.getHeight();
		int width = uTemplate.getWidth();
		pane.setPrefSize(width, height);
		pane.setMaxSize(width, height);
		pane.setMinSize(width, height);
		fillCanvas(uTemplate, pane, withCustomizableAreas, withFixedAreas, withLines,false, true);
		Scene scene = new Scene(new Group(), uTemplate.getWidth(), uTemplate.getHeight());
		Group root = (Group) scene.getRoot();
		root.getChildren().add(pane);
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.WHITE);
		WritableImage snapshot = new WritableImage(uTemplate.getWidth(), uTemplate.getHeight());
		pane.snapshot(parameters, snapshot);
		ImageView imgView = new ImageView();
		// Unsmoothed filtering keeps hard pixel edges when the image is scaled.
		imgView.setSmooth(false);
		imgView.setImage(snapshot);
		double scaleX = (double) targetW / width;
		double scaleY = (double) targetH / height;
		// The smaller factor wins: a 200x100 template in a 100x100 box scales by 0.5 to 100x50.
		double scale = Math.min(scaleX, scaleY);
		imgView.setFitWidth(width * scale);
		imgView.setFitHeight(height * scale);
		return imgView;
	}


	/**
	 * Clears and resizes the pane, then adds a view for each included area, customizable ones
	 * before fixed ones, and after them the lines, so the lines sit on top; areas whose factory
	 * view is null are skipped.
	 */
	public List<UUTemplateElementView> fillCanvas(final UUTemplate uTemplate, Pane pane,
			boolean withCustomizableAreas, boolean withFixedAreas, boolean withLines,boolean letScale,
			boolean useNativeFont) {
		List<CustomizableArea> areasToInclude =new LinkedList<>();
		List<UUTemplateElementView> templateElementViews = new LinkedList<>();
		pane.getChildren().clear();
		int height = uTemplate.getHeight();
		int width = uTemplate.getWidth();
		pane.setPrefSize(width, height);
		pane.setMaxSize(width, height);
		pane.setMinSize(width, height);
		if(withCustomizableAreas){
			areasToInclude.addAll(uTemplate.getCustomizableAreas());
		}
		if(withFixedAreas){
			areasToInclude.addAll(uTemplate.getFixedAreas());
		}
		for (CustomizableArea customArea : areasToInclude) {
			UUTemplateElementView cav = CustomAreaViewFactory.createCustomAreaViewForCustomizableArea(customArea,
					getScale());
			if (cav != null) {
				pane.getChildren().add(cav.getNode());
				// fixed areas stay behind the customizable ones
				if (uTemplate.getFixedAreas().contains(cav.getTemplateElement())) {
					cav.getNode().toBack();
				}
				templateElementViews.add(cav);
			}
		}
		
		if(withLines){
			for(UUTemplateLine line:uTemplate.getuLines()){
				UUTemplateLineView tlv=new UUTemplateLineView(line,getScale());
				pane.getChildren().add(tlv.getNode());
				templateElementViews.add(tlv);
			}
		}
		return templateElementViews;
	}

}
