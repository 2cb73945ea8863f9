/*
 * Checks how UUCommand turns region, barcode, QR, refresh and image additions into frames. One
 * test checks that several region additions share a single frame, along with the bytes of a
 * barcode. The other checks that a 400x300 bitmap is split into 120-byte fragments, sent raw or
 * packed. The helper payload checks each frame's framing and returns the bytes inside it.
 */
package bratatix.rfid.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import bratatix.rfid.model.regionparams.UURegionBCParams;
import bratatix.rfid.model.regionparams.UURegionQRParams;
import bratatix.rfid.model.regionparams.UURegionTextParams;
import bratatix.utils.CRC;
import bratatix.uutemplates.model.UUBCType;
import bratatix.uutemplates.model.UURegionFontType;
import bratatix.uutemplates.model.UUTagType;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplatesManager;

public class UUCommandTest {

	/** Checks pad, CRC and trailer of a frame and returns its payload. */
	private static byte[] payload(byte[] frame, UUCommandType cmd) {
		int n = frame.length;
		// The payload length is the frame's last two bytes, little-endian, and an odd length gets
		// one leading pad byte. For the first test's 29-byte payload: pad 1, frame (29 + 7) & ~1 =
		// 36 bytes, made of pad, payload, 2 CRC bytes, command, a zero byte and the 2 length
		// bytes.
		int len = (frame[n - 2] & 0xFF) | ((frame[n - 1] & 0xFF) << 8);
		int pad = len & 1;
		assertEquals((len + 7) & ~1, n);
		assertEquals(0, pad == 1 ? frame[0] : 0);
		// The CRC covers only the payload after the pad, stored low byte first.
		short crc = CRC.crc16(frame, pad, pad + len);
		assertEquals(crc & 0xFF, frame[pad + len] & 0xFF);
		assertEquals((crc >> 8) & 0xFF, frame[pad + len + 1] & 0xFF);
		assertEquals(cmd.getValue(), frame[n - 4] & 0xFF);
		assertEquals(0, frame[n - 3]);
		return Arrays.copyOfRange(frame, pad, pad + len);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void regionsBarcodeQrAndRefreshShareOneFrame() {
		UUCommand cmd = new UUCommand(UUTagType.UUTag_UMA_420);
		// "A表" is 3 Shift_JIS bytes (表 = 0x95 0x5C)
		assertTrue(cmd.addText(2, 300, 10, new UURegionTextParams(UURegionFontType.KG24, "A表")));
		assertTrue(cmd.addQRtoRegion(0, 7, 8, new UURegionQRParams(2, 1, 1, "HI")));
		assertTrue(cmd.addRefreshTemplate(3));
		// Both calls are refused, and the expected frame below holds none of their bytes.
		assertFalse(cmd.addQRtoRegion(0, 0, 0, new UURegionQRParams(3, 3, 0, "HI")));
		assertFalse(cmd.addText(8, 0, 0, new UURegionTextParams(UURegionFontType.KG16, "A")));
		List<byte[]> frames = cmd.toArrayWithBlockSize(0);
		assertEquals(1, frames.size());
		// The arguments 300 and 10 appear as 0x2C, 1 and 10, 0, each written as two bytes, low
		// byte first.
		assertArrayEquals(bytes(0x21, 5, 0x2C, 1, 10, 0, 3, 1, 'A', 0x95, 0x5C,
				0x02, 6, 7, 0, 8, 0, 2, 0x89, 0, 0, 'H', 'I',
				0xF0, 0, 3, 0, 0, 0), payload(frames.get(0), UUCommandType.UUCMD_REGIONS));

		// Code 128 "A" (46 modules) with 5 quiet modules each side: 56 bits, MSB first
		cmd.clear();
		assertTrue(cmd.addBarcodeToRegion(1, 5, 6, new UURegionBCParams(20, 1, UUBCType.CODE128, "A")));
		byte[] bc = payload(cmd.toArrayWithBlockSize(0).get(0), UUCommandType.UUCMD_REGIONS);
		assertArrayEquals(bytes(0x13, 10, 5, 0, 6, 0, 56, 0, 0x94, 0x06, 0x90), Arrays.copyOf(bc, 11));
		assertEquals(16, bc.length);
	}

	@Test
	public void imageIsSentInFragmentsRawOrPacked() {
		UUTemplate template = new UUTemplate("t", UUTemplatesManager.TEMPLATE_TYPES.get(UUTagType.UUTag_UMA_420), true, 2, "t.xml");
		// 400 pixels at 8 per byte make 50 bytes a row; times 300 rows that is 15000 bytes,
		// written below as 0x98, 0x3A.
		byte[] image = new byte[50 * 300];
		image[0] = (byte) 0x80;
		UUCommand cmd = new UUCommand(UUTagType.UUTag_UMA_420);
		assertTrue(cmd.addBitmap(image, template, false, 0, false));
		List<byte[]> frames = cmd.toArrayWithBlockSize(160);
		// With block size 160 each fragment carries 120 image bytes, so 15000 / 120 = 125 frames.
		// The last frame starts at 124 * 120 = 14880, which is 0x20, 0x3A.
		assertEquals(125, frames.size());
		assertArrayEquals(bytes(1, 2, 0x98, 0x3A, 120, 0, 0, 0, 0x80, 0), Arrays.copyOf(payload(frames.get(0), UUCommandType.UUCMD_IMAGE), 10));
		assertArrayEquals(bytes(1, 2, 0x98, 0x3A, 120, 0, 0x20, 0x3A), Arrays.copyOf(payload(frames.get(124), UUCommandType.UUCMD_IMAGE), 8));

		cmd.clear();
		assertTrue(cmd.addBitmap(image, template, true, 0, false));
		frames = cmd.toArrayWithBlockSize(160);
		byte[] packed = payload(frames.get(0), UUCommandType.UUCMD_IMAGE);
		int total = (packed[2] & 0xFF) | ((packed[3] & 0xFF) << 8);
		assertTrue(total < 1000);
		// The packed total rounds up to whole fragments, so 250 bytes would take 3 frames.
		assertEquals((total + 119) / 120, frames.size());
		// width 400 and height 300, then the 8 context frequencies
		assertArrayEquals(bytes(0x90, 1, 0x2C, 1, 8), Arrays.copyOfRange(packed, 10, 15));
		// the coded length counts the bytes after the 15-byte head
		assertEquals(total, 15 + ((packed[8] & 0xFF) | ((packed[9] & 0xFF) << 8)));
		assertEquals(2, packed[0]);

		// this image's coded bits end on a byte boundary: no byte is added past the length
		image[0] = (byte) 0xFF;
		image[7] = (byte) 0xFF;
		cmd.clear();
		assertTrue(cmd.addBitmap(image, template, true, 0, false));
		packed = payload(cmd.toArrayWithBlockSize(160).get(0), UUCommandType.UUCMD_IMAGE);
		assertEquals((packed[2] & 0xFF) | ((packed[3] & 0xFF) << 8), 15 + ((packed[8] & 0xFF) | ((packed[9] & 0xFF) << 8)));
	}
}
