/*
 * Models a template area that renders its value as a one-dimensional barcode through ZXing. The
 * subtype index is a position in uubarcodeTypes, and uubarcodeStrings holds labels in the same
 * order, so the two lists must stay aligned. The base setValue calls validateInput, which encodes
 * the candidate text with encodeInput and checks its length and fit before the value is accepted.
 * encode renders the stored value the same way.
 */
package bratatix.uutemplates.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

public class BarcodeCustomizableArea extends CustomizableArea {
	
	private UUBCType barcodeType;
	public final static int UUCOMMAND_MAX_BC_TEXT_LENGTH = 32;
	
	/**
	 * Order defines the subtype index: 0 is CODE128, 1 is CODE39 and 2 is EAN13.
	 */
	private final static ArrayList<UUBCType> uubarcodeTypes = new ArrayList<UUBCType>(Arrays.asList(UUBCType.CODE128,
																									  UUBCType.CODE39,
																									  UUBCType.EAN13));
	
	public final static ArrayList<String> uubarcodeStrings = new ArrayList<String>(Arrays.asList("128", "39", "EAN 13"));
	
	public BarcodeCustomizableArea(UUTemplate template, Rectangle rectangle, String name, String value,
								   UUBCType barcodeType) {
		super(template, rectangle, name, value, UURegionType.UURT_BC);
		this.barcodeType = barcodeType;
	}

	@Override
	public int getTypeIndex() {
		return UURegionType.UURT_BC.getValue();
	}
	
	@Override
	public int getSubTypeIndex() {
		return uubarcodeTypes.indexOf(barcodeType);
	}
	
	@Override
	public boolean setSubTypeIndex(int subType) {
		// The range check stops uubarcodeTypeWithIndex from throwing IndexOutOfBoundsException; 3
		// or -1 return false and leave the type unchanged.
		if((subType >=0) && (subType < uubarcodeTypes.size())) {
			barcodeType = uubarcodeTypeWithIndex(subType);
			return true;
		} else {
			//Not a valid subtype
			return false;
		}
	}

	
	@Override
	public String getTypeInString() {
		String bctypeStr = "";
		switch(barcodeType) {
			case CODE128:
				bctypeStr = "128";
				break;
			case CODE39:
				bctypeStr = "39";
				break;
			case EAN13:
				bctypeStr = "EAN 13";
			default:
				break;
		}
		return "Barcode "+bctypeStr;
	}
	
	public UUBCType getBarcodeType() {
		return barcodeType;
	}
	
	public void setBarcodeType(UUBCType barcodeType) {
		this.barcodeType = barcodeType;
	}

	public static UUBCType uubarcodeTypeWithIndex(int idx) {
		return uubarcodeTypes.get(idx);
	}
	
	public static String stringTypeWithIndex(int idx) {
		return uubarcodeStrings.get(idx);
	}
	
	public static int indexOfBarcodeType(UUBCType barcodeType) {
		return uubarcodeTypes.indexOf(barcodeType);
	}
	
	/**
	 * Maps each of the three symbologies to its ZXing format for encodeInput.
	 */
	public final static BarcodeFormat getBarcodeTypeForUUBCtype(UUBCType uubcType) {
		switch (uubcType) {
			case CODE128:
				return BarcodeFormat.CODE_128;
			case CODE39:
				return BarcodeFormat.CODE_39;
			case EAN13:
				return BarcodeFormat.EAN_13;
			default:
				return BarcodeFormat.CODE_128;
		}
	}
	
	public BitMatrix encode() {
		return encodeInput(value);
	}

	@Override
	public int validateInput(String input) throws ValidationException {
		String errReason = "";
		int error = 0;
		try {
			// The length check does not end validation; encoding still runs so that all problems
			// are reported together, numbered 1-, 2- and so on.
			if(input.length() > UUCOMMAND_MAX_BC_TEXT_LENGTH) {
				error += 1;
				errReason += error + "- Exceeded maximum input length (" +
						UUCOMMAND_MAX_BC_TEXT_LENGTH + " characters)\n";
			}
			
			BitMatrix result = encodeInput(input);
			if(result != null) {
				BitArray bitArray = result.getRow(0, null);
				
				// Encoding with width 0 lets ZXing use the barcode's own minimum width, so row 0
				// holds the natural module count. getSizeInBytes rounds that count up to whole
				// bytes; for example, 101 modules give 13 bytes, so 104 is compared with the
				// rectangle width.
				if((bitArray.getSizeInBytes() * 8) > rectangle.getWidth()) {
					error += 1;
					errReason += error + "- Barcode is too long for available space \n";
				}
			} else {
				error += 1;
				errReason += error + "- Invalid content for "+getTypeInString();
			}
		} catch (Exception e) {
			error += 1;
			errReason += error + "- " + e.getMessage();
		}
		
		// Any error throws, so a returned value is always 0.
		if(error > 0) {
			throw new ValidationException(errReason);
		}
		
		return error;
	}
	
	public BitMatrix encodeInput(String input) {
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			// Any encoder failure, such as empty content or content that EAN 13 rejects, yields
			// null instead of an exception; the height is truncated to whole pixels.
			result = multiFormatWriter.encode(input, getBarcodeTypeForUUBCtype(barcodeType), 0, (int) rectangle.getHeight());
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
}
