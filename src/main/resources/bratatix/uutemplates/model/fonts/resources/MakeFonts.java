import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;

/**
 * Makes the bitmap font files that TFont reads (KG16H, KG16Z, KG24H, KG24Z) from a TrueType
 * font, e.g. IPA Gothic of the Debian package fonts-ipafont-gothic:
 *
 *   java MakeFonts.java /usr/share/fonts/opentype/ipafont-gothic/ipag.ttf . [LAST_CODE]
 *
 * Each record is the Shift_JIS code (high byte first) and then the glyph rows, (width + 7) / 8
 * bytes a row, most significant bit first, a set bit for ink; records go by ascending code.
 * H files (half width, 8x16 and 12x24): ASCII 0x20-0x7E and half-width katakana 0xA1-0xDF.
 * Z files (full width, 16x16 and 24x24): the Shift_JIS double-byte characters up to LAST_CODE
 * (hex), by default FCFC, the whole set; 9872 stops after the JIS level 1 kanji.
 */
public class MakeFonts {

	public static void main(String[] args) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(args[0]));
		File dir = new File(args[1]);
		int lastCode = args.length > 2 ? Integer.parseInt(args[2], 16) : 0xFCFC;
		for (int size : new int[] { 16, 24 }) {
			write(font, new File(dir, "KG" + size + "H.bin"), size / 2, size, 0x20, 0xDF);
			write(font, new File(dir, "KG" + size + "Z.bin"), size, size, 0x8140, lastCode);
		}
	}

	private static void write(Font base, File file, int w, int h, int first, int last) throws Exception {
		Font font = base.deriveFont((float) h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		LineMetrics lm = font.getLineMetrics("\u3042", g.getFontRenderContext());
		int baseline = Math.round(h * lm.getAscent() / (lm.getAscent() + lm.getDescent()));
		CharsetDecoder decoder = Charset.forName("SJIS").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pitch = (w + 7) / 8;
		int count = 0;
		for (int code = first; code <= last; code++) {
			String s = decode(decoder, code);
			if (s == null) {
				continue;
			}
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.BLACK);
			g.drawString(s, 0, baseline);
			out.write(code >> 8);
			out.write(code & 0xFF);
			for (int y = 0; y < h; y++) {
				for (int bx = 0; bx < pitch; bx++) {
					int b = 0;
					for (int bit = 0; bit < 8; bit++) {
						int x = bx * 8 + bit;
						if (x < w && (img.getRGB(x, y) & 0xFF) < 128) {
							b |= 0x80 >> bit;
						}
					}
					out.write(b);
				}
			}
			count++;
		}
		Files.write(file.toPath(), out.toByteArray());
		System.out.println(file + ": " + count + " characters");
	}

	/** The one character that code stands for in Shift_JIS, or null. */
	private static String decode(CharsetDecoder decoder, int code) {
		byte[] bytes = code > 0xFF ? new byte[] { (byte) (code >> 8), (byte) code } : new byte[] { (byte) code };
		if (code <= 0xFF ? (code > 0x7E && code < 0xA1) : (code & 0xFF) < 0x40) {
			return null;
		}
		try {
			CharBuffer chars = decoder.reset().decode(ByteBuffer.wrap(bytes));
			String s = chars.toString();
			if (s.codePointCount(0, s.length()) != 1 || !java.util.Arrays.equals(s.getBytes("SJIS"), bytes)) {
				return null;
			}
			return s;
		} catch (Exception e) {
			return null;
		}
	}
}
