package bratatix.uutemplates.model.fonts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import bratatix.utils.files.FileUtils;

/**
 * Bitmap font built from a half-width and a full-width glyph file, drawn at the base size times
 * 2^scale. Each constructor call reads both resource files.
 */
public class TFont 
{	
	private static final int MASK_SHORT_TO_INT = 0xFFFF;
	
	private static final int MASK_BYTE_TO_INT = 0x000000FF;

	private String name;

	private String fileNameHalfWidth;

	private String fileNameFullWidth;

	private int baseWidth;

	private int baseHeight;

	private int scale;

	private int pitch;

	private int pitchHalf; 

	private boolean invert;

	private byte[] indexHalfWidth;

	private byte[] indexFullWidth;
	
	public static ArrayList<TFont> FONTS = new ArrayList<TFont>();

	static
	{
		// KG32 and KG48 reuse the 16 and 24 pixel files with scale 1, so their glyphs are doubled
		// rather than read from larger files.
		TFont tFontKG16  = new TFont( "KG16",  "resources/KG16H.bin",  "resources/KG16Z.bin", 16, 16, 0, false );
		TFont tFontKG24  = new TFont( "KG24",  "resources/KG24H.bin",  "resources/KG24Z.bin", 24, 24, 0, false );
		TFont tFontKG32  = new TFont( "KG32",  "resources/KG16H.bin",  "resources/KG16Z.bin", 16, 16, 1, false );
		TFont tFontKG48  = new TFont( "KG48",  "resources/KG24H.bin",  "resources/KG24Z.bin", 24, 24, 1, false );
		TFont tFontKG16i = new TFont( "KG16i", "resources/KG16H.bin",  "resources/KG16Z.bin", 16, 16, 0, true  );
		TFont tFontKG24i = new TFont( "KG24i", "resources/KG24H.bin",  "resources/KG24Z.bin", 24, 24, 0, true  );
		TFont tFontKG32i = new TFont( "KG32i", "resources/KG16H.bin",  "resources/KG16Z.bin", 16, 16, 1, true  );
		TFont tFontKG48i = new TFont( "KG48i", "resources/KG24H.bin",  "resources/KG24Z.bin", 24, 24, 1, true  );
		FONTS.addAll(Arrays.asList( tFontKG16,  tFontKG24,  tFontKG32,  tFontKG48, 
				                    tFontKG16i, tFontKG24i, tFontKG32i, tFontKG48i ));
	}
	
	/**
	 * 
	 * @param name the TFontName
	 * @param fileNameHalfWidth half width font filename
	 * @param fileNameFullWidth full width font filename
	 * @param baseWidth the base width
	 * @param baseHeight the base height
	 * @param scale scale as a power of two applied to the base size
	 * @param invert toggle the invert mode
	 */
	public TFont(String name, 
			     String fileNameHalfWidth, 
			     String fileNameFullWidth, 
			     int baseWidth, 
			     int baseHeight, 
			     int scale, 
			     boolean invert)
	{
		this.name = name;
		this.fileNameHalfWidth = fileNameHalfWidth;
		this.fileNameFullWidth = fileNameFullWidth;
		this.baseWidth = baseWidth;
		this.baseHeight = baseHeight;
		this.scale = scale;
		this.invert = invert;
		
		// Bytes per glyph row, with the width rounded up to whole bytes: width 16 gives 2 and 24
		// gives 3; half widths 8 and 12 give 1 and 2.
		this.pitch = ( (this.baseWidth + 7) & ~7) >>> 3;
		this.pitchHalf  = ( (this.baseWidth / 2 + 7) & ~7) >>> 3;
		
		this.indexHalfWidth = createIndexFromFile(fileNameHalfWidth, pitchHalf);
		this.indexFullWidth = createIndexFromFile(fileNameFullWidth, pitch);
	}
	
	/**
	 * create index from the resource file
	 * 
	 * @param fileName resource name of the font file
	 * @param pitch number of bytes per glyph row
	 * @return the index, or null if the file could not be read
	 */
	private byte[] createIndexFromFile(String fileName, int pitch) 
	{
		ByteBuffer index = null;
		try {
			byte[] fsBytes = FileUtils.toByteArray(TFont.class.getResourceAsStream(fileName));
		    if (fsBytes != null) {
				// Each record is a 2-byte character code followed by the glyph rows: for KG16 full
				// width that is 2 + 2*16 = 34 bytes. Trailing bytes short of a record are ignored.
				int charSize = 2 + pitch * baseHeight;
				int nChars = fsBytes.length / charSize;
				index = ByteBuffer.allocate(2 * nChars).order(ByteOrder.LITTLE_ENDIAN);
				
				int idx;
				for (idx = 0; idx < nChars; idx++) {
					int position = idx * charSize;
					int b0 = fsBytes[position];
					int b1 = fsBytes[position + 1];
					// The file holds the code high byte first. b1 is masked so its sign cannot
					// overwrite b0. getCharIndex binary-searches this index, so records must be
					// sorted by unsigned code.
					short c = (short) ((b0 << 8) | (MASK_BYTE_TO_INT & b1));
				    index.putShort(c);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing resource, leaves the index null, and getCharIndex
			// then returns -1 for that width.
			e.printStackTrace();
		}
		
		if (index != null) {
			return index.array();
		} 		
		
		return null;
	}

	/**
	 * @return width of characters. width is n times size of BaseWidth. 
	 */
	public int width() 
	{
		return (baseWidth << scale);
	}
	
	/**
	 * @return width of half-width characters. width is n times size of BaseWidth. 
	 */
	private int widthHalf() 
	{
		// Shifts run left to right: 16 >>> 1 << 1 is 16 for KG32.
		return (baseWidth >>> 1 << scale);
	}

	/**
	 * @return height of characters. height is n times size of BaseHeight. 
	 */
	public int height()
	{
		return (baseHeight << scale);
	}
	
	/**
	 * check if the Shift-JIS character should be in full-width 
	 * @param c Shift-JIS character
	 * @return true if full-width character, false otherwise
	 */
	public static boolean sjisCharIsFullWidth(short c) 
	{
		// sjisGetNextChar returns single-byte characters, including 0xA1-0xDF, in the low byte
		// only, so a non-zero high byte marks a two-byte, full-width character.
		if ((c & 0xFF00) != 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * get the width of the Shift-JIS text in half-width units
	 * @param sb Shift-JIS text
	 * @return width of the text
	 */
	public static int sjisTextWidth(byte[] sb) 
	{
		int idx = 0;
		int width = 0;
		
		// Counts half-width units: "T表A" gives 1 + 2 + 1 = 4.
		while (idx < sb.length) {			
			short c = sjisGetNextChar(sb, idx);
			
			if (sjisCharIsFullWidth(c)) {
				width += 2;
				idx += 2;
			} else {
				width += 1;
				idx += 1;
			}
		}

		return width;
	}
	
	/**
	 * get the next character from the Shift-JIS buffer
	 * @param str Shift-JIS buffer
	 * @param idx index of the next character in the Shift-JIS buffer
	 * @return character value
	 */
	public static short sjisGetNextChar(byte[] str, int idx)
	{
		ByteBuffer buf = ByteBuffer.wrap(str).order(ByteOrder.LITTLE_ENDIAN);
		int c = MASK_BYTE_TO_INT & buf.get(idx);
		// Only the local copy advances. Callers step by 1 or 2 using sjisCharIsFullWidth.
		idx++;
			
		// Lead bytes 0x80-0xA0 and 0xE0-0xFF start a two-byte character. If such a byte is last in
		// the buffer, get throws IndexOutOfBoundsException.
		if (c >= 0x80) {
			if (c < 0xA1 || c >= 0xE0) {
				c = (c << 8) | MASK_BYTE_TO_INT & buf.get(idx);
				idx++;
			}
		}
	
		return (short) c;
	}

	/**
	 * get the index of the character C in the font 
	 * @param c character
	 * @return index of the character, 0 if index not found, -1 if the font has no index
	 */
	private int getCharIndex(short c) 
	{
		byte[] indexData = sjisCharIsFullWidth(c) ? indexFullWidth : indexHalfWidth;
		
		if (indexData == null) {
			return -1;
		}
	
		ByteBuffer index = ByteBuffer.wrap(indexData).order(ByteOrder.LITTLE_ENDIAN);
		// binary search the pre-made index
		int idxLo = 0;
		int idxHi = ((indexData.length / 2) - 1);
	
		while (idxLo <= idxHi) {
			int idxMid = (idxLo + idxHi) >> 1;
			// Codes are compared unsigned because two-byte codes from 0x8000 up are negative as a
			// short.
			int cMid = (MASK_SHORT_TO_INT & index.getShort(idxMid * 2));
			int cint = MASK_SHORT_TO_INT & c;

			if (cint > cMid) {
				idxLo = idxMid + 1;
			} else if (cint < cMid) {
				idxHi = idxMid - 1;
			} else {
				return idxMid;
			}
		}
		
		// An unknown character yields record 0, so it is drawn with the first glyph of the file.
		return 0;
	}
	
	/**
	 * render the text into a bitmap with one byte per pixel
	 * @param s text to draw
	 * @return the bitmap, or null if an I/O error occurred
	 */
	public byte[] drawText(String s) {
		byte[] bmp = null;
		
		try {
			// An unsupported charset throws UnsupportedEncodingException, which is an IOException,
			// so the method returns null.
			byte[] sb = s.getBytes("SJIS");
			int textWidth = sjisTextWidth(sb);
			// One byte per pixel, in rows of textWidth * widthHalf() pixels: "T表A" in KG16 is 32 x
			// 16 = 512 bytes.
			bmp = new byte[textWidth * widthHalf() * height()];
			
			//full-width
			byte[] fsFull = FileUtils.toByteArray(TFont.class.getResourceAsStream(fileNameFullWidth));
			int charSizeFull = 2 + pitch * baseHeight;
			
			//half-width
			byte[] fsHalf = FileUtils.toByteArray(TFont.class.getResourceAsStream(fileNameHalfWidth));
			int charSizeHalf = 2 + pitchHalf * baseHeight;
			
			byte[] charData = null;
		
			// for each character in the text
			int idx = 0;
			int x = 0;
			while (idx < sb.length) {
				short c = sjisGetNextChar(sb, idx);
				int cPitch;
				int cWidth;					
				int charIndex = getCharIndex(c);
								
				if (charIndex >= 0) {
				
					if (sjisCharIsFullWidth(c)) { //full-width
						charData = Arrays.copyOfRange(fsFull, charIndex * charSizeFull, charIndex * charSizeFull + charSizeFull); 
						cPitch = pitch;
						cWidth = width();
						idx += 2;
					} else { //half-width
						charData = Arrays.copyOfRange(fsHalf, charIndex * charSizeHalf, charIndex * charSizeHalf + charSizeHalf); 
						cPitch = pitchHalf;
						cWidth = widthHalf();
						idx += 1;
					}		
								
					// Set glyph bits become black; invert swaps the two byte values.
					Byte white = invert ? (byte)0x00 : (byte)0xFF;
					Byte black = invert ? (byte)0xFF : (byte)0x00;				
						
					// Draw the character.
					for (int y = 0; y < height(); y++) {
						// Each source row is repeated 2^scale times. The 2 skips the record's
						// character code.
						int addr = 2 + (y >>> scale) * cPitch;
						Byte tmp = (byte)0x00;
						for (int bi = 0, xOfs = 0; bi < cWidth; bi++, xOfs++) {
							// A new source byte is needed every 8 << scale output pixels, for
							// example every 16 pixels at scale 1.
							if ((bi & ((8 << scale) - 1)) == 0) {
								tmp = charData[addr++];
							}
							// Bits are read most significant first, each stretched 2^scale pixels
							// wide.
							int pixelValue = (tmp.byteValue() >>> (7 - ((bi >>> scale) & 7))) & 1;
							bmp[x + xOfs + y * (textWidth * widthHalf())] = (pixelValue != 0) ? black : white; 
						}
											
					}
					x += cWidth;
				} else {
					// No glyph file for this width: the character is skipped, and its cell is
					// left undrawn.
					idx += sjisCharIsFullWidth(c) ? 2 : 1;
					x += sjisCharIsFullWidth(c) ? width() : widthHalf();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			bmp = null;
		}
		
		return bmp; 
	}

	/**
	 * @return name of the font
	 */
	public String getName() 
	{
		return name;
	}
}
