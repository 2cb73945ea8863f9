/*
 * Checks three model rules through public calls. The updated flags of customizable areas follow
 * their areas when areas are removed or turned fixed. An empty QR value is refused with a
 * ValidationException and the earlier value is kept. A font missing its second glyph file leaves
 * those characters blank and draws the others as before.
 */
package bratatix.uutemplates.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import javafx.scene.shape.Rectangle;

import javax.xml.bind.ValidationException;

import org.junit.Test;

import bratatix.uutemplates.model.fonts.TFont;
import bratatix.uutemplates.persistence.UUTemplateFilesManager;

/**
 * The template model's rules that the edit and update screens rest on.
 */
public class TemplateModelTest {

	@Test
	public void updatedFlagsStayWithTheirAreas() {
		UUTemplate t = UUTemplateFilesManager.loadUUTemplateFromFile(new File("tag_templates/270_template_0.xml"), 0);
		// Index 3 is marked updated. Each removal in front of it shifts it down, to 2, then 1,
		// then 0, so the flag list must shift with the area list.
		CustomizableArea qr = t.getCustomizableAreas().get(3);
		t.setUpdatedCustomArea(qr, true);
		assertTrue(t.removeCustomizableAreaAtIndex(0));
		assertTrue(t.getUpdatedCustomArea(2));
		assertTrue(t.removeTemplateElement(t.getCustomizableAreas().get(0)));
		assertTrue(t.getUpdatedCustomArea(1));
		assertTrue(t.changeCustomizableAreaToFixed(t.getCustomizableAreas().get(0)));
		assertTrue(t.getUpdatedCustomArea(0));
		// Both lists keep the same length, so an index into one is also an index into the other.
		assertEquals(t.getCustomizableAreas().size(), t.getUpdatedCustomAreas().size());

		// after a clear, a new area starts not updated
		t.clear();
		t.addCustomizableArea(new TextCustomizableArea(t, new Rectangle(0, 0, 32, 16), "Text", "A"));
		assertFalse(t.getUpdatedCustomArea(0));
		assertEquals(1, t.getUpdatedCustomAreas().size());
	}

	@Test
	public void emptyQrContentIsRefusedAndDrawsNothing() {
		UUTemplate t = new UUTemplate("t", UUTemplatesManager.TEMPLATE_TYPES.get(UUTagType.UUTag_UMA_270), true, 0, "t.xml");
		QRCodeCustomizableArea qr = (QRCodeCustomizableArea) CustomizableAreaFactory.createCustomizableAreaForTemplate(t,
				UURegionType.UURT_QR, 0, new Rectangle(0, 0, 64, 64));
		// A QR area that was just created holds no content, so encode gives null.
		assertNull(qr.encode());
		try {
			qr.setValue("HI");
			// The empty string must throw ValidationException before fail runs, and the value "HI"
			// set just before it must survive the refusal.
			qr.setValue("");
			fail("empty QR content accepted");
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid content"));
		}
		assertEquals("HI", qr.getValue());
	}

	@Test(timeout = 10000)
	public void textWithoutAGlyphFileSkipsThoseCharacters() {
		TFont both = new TFont("KG16", "resources/KG16H.bin", "resources/KG16Z.bin", 16, 16, 0, false);
		TFont halfOnly = new TFont("KG16", "resources/KG16H.bin", "resources/missing.bin", 16, 16, 0, false);
		// Both fonts share their first glyph file and differ only in the second, which halfOnly
		// cannot find.
		byte[] full = both.drawText("A表B");
		byte[] half = halfOnly.drawText("A表B");
		assertEquals(full.length, half.length);
		// rows of 32 pixels: A in 0-7, 表 in 8-23 (not drawn without its file), B in 24-31
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				if (x < 8 || x >= 24) {
					// The index y * 32 + x reads one byte per pixel in rows 32 wide. Only the
					// columns of A and B are compared here.
					assertEquals(x + "," + y, full[y * 32 + x], half[y * 32 + x]);
				}
			}
		}
		// A difference somewhere proves that the full font put pixels where the other font left
		// the glyph out.
		assertFalse(Arrays.equals(full, half));
	}
}
