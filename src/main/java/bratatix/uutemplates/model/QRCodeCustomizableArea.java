/*
 * Models a template area rendered as a QR code through ZXing's QRCodeWriter, with a version of at
 * most 3 and an error correction level of at most 3. validateInput checks the length of candidate
 * text and whether it can be encoded, using encodeInput, before the base setValue stores it.
 * encode renders the stored value into the area's rectangle. The version serves as the subtype
 * index and cannot be changed through setSubTypeIndex.
 */
package bratatix.uutemplates.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

public class QRCodeCustomizableArea extends CustomizableArea {
	
	private int version;
	private int correctionLevel;
	private static final int QRCODE_MAX_VERSION = 3;
	private static final int QRCODE_MAX_LEVEL = 3;
	/**
	 * Module counts per side for versions 1 to 3, read at index version minus one.
	 */
	private static final int QRCODE_QRSIZES[] = { 21, 25, 29 };
	
	public final static int UUCOMMAND_MAX_QR_TEXT_LENGTH = 44;
	/**
	 * Areas created with the four-argument constructor use version 3 and level 0, which is L.
	 */
	public final static int QRCODE_DEFAULT_VERSION = QRCODE_MAX_VERSION;
	public final static int QRCODE_DEFAULT_LEVEL = 0;
	
	public QRCodeCustomizableArea(UUTemplate template, Rectangle rectangle, String name, String value,
																int version, int level) {
		super(template, rectangle, name, value, UURegionType.UURT_QR);
		
		// Only values above the maximum are rejected here.
		if(version > QRCODE_MAX_VERSION) {
			throw new IllegalArgumentException("QR Code Max version is "+QRCODE_MAX_VERSION);
		}
		
		if(level > QRCODE_MAX_LEVEL) {
			throw new IllegalArgumentException("QR Code Max correction level is "+QRCODE_MAX_LEVEL);
		}
		
		this.version = version;
		correctionLevel = level;
	}
	
	public QRCodeCustomizableArea(UUTemplate template, Rectangle rectangle, String name, String value) {
		this(template, rectangle, name, value, QRCODE_MAX_VERSION, QRCODE_DEFAULT_LEVEL);
	}

	@Override
	public int validateInput(String input) throws ValidationException {
		String errReason = "";
		int error = 0;
		if(input.length() > UUCOMMAND_MAX_QR_TEXT_LENGTH) {
			error += 1;
			errReason += error + "- Exceeded maximum input length (" +
					UUCOMMAND_MAX_QR_TEXT_LENGTH + " characters)\n";
		}
		
		// A null result means the writer rejected the content or it was empty; this reason follows
		// any length error, so a 50-character string that cannot be encoded yields messages 1- and
		// 2-.
		BitMatrix result = encodeInput(input);
		if(result == null) {
			error += 1;
			errReason += error + "- Invalid content for "+getTypeInString();
		}
		
		if(error > 0) {
			throw new ValidationException(errReason);
		}
		
		return error;
	}

	@Override
	public int getTypeIndex() {
		return UURegionType.UURT_QR.getValue();
	}

	@Override
	public int getSubTypeIndex() {
		return version;
	}
	
	@Override
	public boolean setSubTypeIndex(int subType) {
		return false;
	}

	@Override
	public String getTypeInString() {
		return "QR Code v"+version;
	}
	
	public int getWidth() {
		// Version 2 returns 25, while version 0 or a version above 3 returns 0.
		if((version <= QRCODE_MAX_VERSION) && (version != 0)) {
			return QRCODE_QRSIZES[version-1];
		} else {
			return 0;
		}
	}
	
	public ErrorCorrectionLevel getCorrectionLevel() {
		// The values 0 to 3 map to L, M, Q and H; any other number falls back to L.
		switch (correctionLevel) {
			case 0:
				return ErrorCorrectionLevel.L;
			case 1:
				return ErrorCorrectionLevel.M;
			case 2:
				return ErrorCorrectionLevel.Q;
			case 3:
				return ErrorCorrectionLevel.H;
			default:
				return ErrorCorrectionLevel.L;
		}
	}
	
	public int getVersion() {
		return version;
	}
	
	public int getCorrectionLevelAsInt() {
		return correctionLevel;
	}
	
	public BitMatrix encode() {
		return encodeInput(value);
	}

	/**
	 * Margin 0 drops the quiet zone so the matrix fills the rectangle. The library picks the QR
	 * version from the content and correction level. A WriterException, or empty content, yields
	 * null.
	 */
	public BitMatrix encodeInput(String input) {
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.ERROR_CORRECTION, getCorrectionLevel());
		hints.put(EncodeHintType.MARGIN, new Integer(0));
		BitMatrix result;
		try {
			// The rectangle's dimensions, truncated to whole pixels, are the requested output
			// size.
			result = qrCodeWriter.encode(input, BarcodeFormat.QR_CODE, (int) rectangle.getWidth(),
					(int) rectangle.getHeight(), hints);
		} catch (WriterException | IllegalArgumentException e) {
			result = null;
			e.printStackTrace();
		}
		
		return result;
	}
}
