/*
 * Loads two template files and checks their areas and lines through a text summary. It renders a
 * preview to check that ink lands in the areas and not along the bottom edge. It then saves,
 * reloads and compares the summary, and checks that a save into a missing folder returns false.
 * Last, a child JVM runs main with ISO-8859-1 as its default charset and saves the 270 template,
 * and this process must read the text 1980 円 back, so the encoding must not depend on the platform
 * default.
 */
package bratatix.uutemplates.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.shape.Rectangle;

import org.junit.Test;

import bratatix.testutil.FxTestSupport;
import bratatix.uutemplates.controller.desktop.DesktopTemplatePreviewGenerator;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateLine;

public class UUTemplateFilesManagerTest {

	private static String describe(UUTemplate t) {
		// The summary covers title, size, customizable flag, every area and every line. Equal
		// summaries before and after a save therefore mean all of these round-tripped, while any
		// field left out here goes unchecked.
		StringBuilder sb = new StringBuilder(t.getTitle() + " " + t.getWidth() + "x" + t.getHeight() + " " + t.isCustomizable());
		for (CustomizableArea a : t.getCustomizableAreas())
			sb.append("\ncustom ").append(area(a));
		for (CustomizableArea a : t.getFixedAreas())
			sb.append("\nfixed ").append(area(a));
		for (UUTemplateLine l : t.getuLines())
			sb.append("\nline ").append(l.getOrientation()).append(' ').append(l.getRectangle().getX()).append(',')
					.append(l.getRectangle().getY()).append(' ').append(l.getLength()).append(' ').append(l.getThickness());
		return sb.toString();
	}

	private static String area(CustomizableArea a) {
		Rectangle r = a.getRectangle();
		return a.getName() + " " + a.getTypeInString() + " " + r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight() + " " + a.getValue();
	}

	/** Dark pixels of the image inside the rectangle. */
	private static int dark(Image img, Rectangle r) {
		PixelReader pr = img.getPixelReader();
		int n = 0;
		for (int y = (int) r.getY(); y < r.getY() + r.getHeight(); y++)
			for (int x = (int) r.getX(); x < r.getX() + r.getWidth(); x++)
				n += (pr.getArgb(x, y) & 0xFF) < 128 ? 1 : 0;
		return n;
	}

	@Test
	public void templateLoadsPreviewsSavesAndLoadsBack() throws Exception {
		for (String name : new String[] { "270_template_0.xml", "420_template_0.xml" }) {
			UUTemplate t = UUTemplateFilesManager.loadUUTemplateFromFile(new File("tag_templates", name), 0);
			String d = describe(t);
			assertEquals(d, 4, t.getCustomizableAreas().size());
			assertTrue(d, d.contains("Text with font") && d.contains("Barcode 128") && d.contains("QR Code v3")
					&& d.contains("fixed Label Text") && d.contains("1980 円") && d.contains("line HORIZONTAL"));

			// the preview draws the texts (glyphs of the font files) and leaves the rest white
			Image preview = FxTestSupport.onFx(() -> new DesktopTemplatePreviewGenerator(1.0F)
					.getImageViewOfTemplate(t, t.getWidth(), t.getHeight(), true, true, true).getImage());
			for (CustomizableArea a : t.getCustomizableAreas())
				assertTrue(a.getName(), dark(preview, a.getRectangle()) > 20);
			assertTrue(dark(preview, t.getFixedAreas().get(0).getRectangle()) > 20);
			// The bottom four rows, across the full width, must hold no dark pixel.
			assertEquals(0, dark(preview, new Rectangle(0, t.getHeight() - 4, t.getWidth(), 4)));

			File copy = File.createTempFile("template", ".xml");
			copy.deleteOnExit();
			// The new file path sends the save to the temp copy, while the template keeps what was
			// parsed.
			t.setFilePath(copy.getPath());
			assertTrue(UUTemplateFilesManager.saveUUTemplate(t));
			assertEquals(d, describe(UUTemplateFilesManager.loadUUTemplateFromFile(copy, 0)));

			// a folder that is not there can't take the file, and the save says so
			t.setFilePath(new File(copy.getPath() + ".d", "t.xml").getPath());
			assertFalse(UUTemplateFilesManager.saveUUTemplate(t));
		}

		// saved by a program whose default charset is not UTF-8, the text still reads back
		File copy = File.createTempFile("template", ".xml");
		copy.deleteOnExit();
		// The child runs this JVM's java binary with the same class path and passes the copy's
		// path to main below. It shares stdout and stderr, and exit code 0 means main finished
		// without an uncaught exception.
		Process save = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				System.getProperty("java.class.path"), UUTemplateFilesManagerTest.class.getName(), copy.getPath()).inheritIO().start();
		assertEquals(0, save.waitFor());
		assertTrue(describe(UUTemplateFilesManager.loadUUTemplateFromFile(copy, 0)).contains("1980 円"));
	}

	/** Saves the 270 template to the file named by the argument. */
	public static void main(String[] args) {
		// This is the entry point for the child process above, and args[0] is the target path.
		UUTemplate t = UUTemplateFilesManager.loadUUTemplateFromFile(new File("tag_templates", "270_template_0.xml"), 0);
		t.setFilePath(args[0]);
		UUTemplateFilesManager.saveUUTemplate(t);
	}
}
