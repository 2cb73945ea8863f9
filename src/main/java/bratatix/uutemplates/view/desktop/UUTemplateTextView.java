/*
 * Renders a text customizable area as an image. It measures the value's Shift JIS bytes with
 * TFont, drops trailing characters until the width fits the area, draws the text with the font at
 * the area's sub-type index, and centres the resulting ImageView inside the area. Each
 * refreshContent builds a new ImageView and passes it to setContent.
 */
package bratatix.uutemplates.view.desktop;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.fonts.TFont;

public class UUTemplateTextView extends CustomizableAreaView {
	private TextCustomizableArea uuTextArea;
	private ImageView imageView;
	
	public UUTemplateTextView(TextCustomizableArea uuTextArea,float scale) {
		super(scale);
		this.uuTextArea = uuTextArea;
		imageView = null;
		refreshContent();
	}
	
	@Override
	public void refreshContent() {
		super.refreshContent();
		Rectangle rect = uuTextArea.getRectangle();
		ArrayList<TFont> fonts = TFont.FONTS;
		
		int width;
		// The image height is the font size itself, whatever the text.
		int height = uuTextArea.getFontSize();
		
		try {
			String content = uuTextArea.getValue();
			// Multiplication happens before the integer division, so a measured width of 6 at font
			// size 16 gives 48.
			width = TFont.sjisTextWidth(content.getBytes("SJIS"))*uuTextArea.getFontSize()/2;
			// An index outside TFont.FONTS throws IndexOutOfBoundsException, which the catch below
			// does not handle.
			TFont font = fonts.get(uuTextArea.getSubTypeIndex());
			
			// Trim characters from the end until the text fits the area
			while(width>rect.getWidth() && content.length()>0){
				content = content.substring(0, content.length()-1);
				width = TFont.sjisTextWidth(content.getBytes("SJIS"))*uuTextArea.getFontSize()/2;
			}
				
			
			byte[] textData = font.drawText(content);
			Image textImage = ImageUtils.getJavaFXImage(textData, width, height);
			imageView =  new ImageView(textImage);
			// Centres the image: an area 100 wide by 20 high with text 48 wide at size 16 gives x
			// = 26 and y = 2.
			int x = (int) ((rect.getWidth()-width)/2.0);
			int y = (int) ((rect.getHeight()-height)/2.0);
			imageView.setX(x);
			imageView.setY(y);
			setContent(imageView);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public CustomizableArea getCustomizableArea() {
		return uuTextArea;
	}

	

}
