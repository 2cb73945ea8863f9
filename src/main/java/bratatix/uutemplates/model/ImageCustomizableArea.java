/*
 * Holds an image area whose value is the image file's bytes in Base64, with a decoded JavaFX Image
 * kept alongside for display. The constructor decodes a non-null value into the image, and
 * setImageFile loads a file and re-encodes its bytes into value, so a stored value can rebuild the
 * same image.
 */
package bratatix.uutemplates.model;

import com.sun.xml.messaging.saaj.util.ByteInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Base64;

import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

import bratatix.utils.files.FileUtils;

public class ImageCustomizableArea extends CustomizableArea {

	private Image image = null;
	
	public ImageCustomizableArea(UUTemplate template, Rectangle rectangle, String name,
			String value) {
		super(template, rectangle, name, value, UURegionType.UURT_IMG);
		
		// A null value leaves image null.
		if(value != null) {
			byte[] imgData = Base64.getDecoder().decode(value);
			ByteInputStream input = new ByteInputStream(imgData, imgData.length);
			image = new Image(input);
		}
	}
	
	@Override
	public int validateInput(String input) throws ValidationException {
		// Accepts any input, since no checks apply to images.
		return 0;
	}

	@Override
	public int getTypeIndex() {
		return UURegionType.UURT_IMG.getValue();
	}

	@Override
	public int getSubTypeIndex() {
		//No subtype
		return 0;
	}

	@Override
	public boolean setSubTypeIndex(int subType) {
		return false;
	}

	@Override
	public String getTypeInString() {
		return "Image";
	}

	public Image getImage() {
		return image;
	}
	
	public void setImageFile(File imageFile){
		image = new Image(imageFile.toURI().toString());
		
		// If reading fails, the stack trace is printed; image already shows the new file while
		// value keeps its previous content.
		try {
			byte[] buf = FileUtils.toByteArray(new FileInputStream((imageFile)));
			value = Base64.getEncoder().encodeToString(buf);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
