/*
 * Drives the template screens of MainViewController on the JavaFX thread against a base station
 * reached through StandInFixture, and asserts both what the screens show and what reaches the
 * template model and the station. connect joins one device once for the whole class. Each window
 * test then builds a fresh main window with openMain and finds controls under the window's center,
 * either by CSS id or by button text. UI work runs inside onFx, while waiting on the status label
 * and closing dialogs happen on the test thread. Templates are edited as temporary copies made by
 * tempCopy, never as the files themselves.
 */
package bratatix.wp.view;

import static bratatix.testutil.FxTestSupport.closeDialogs;
import static bratatix.testutil.FxTestSupport.load;
import static bratatix.testutil.FxTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;

import javax.xml.bind.DatatypeConverter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bratatix.testutil.StandInFixture;
import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.UUTagType;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateLine;
import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;
import bratatix.uutemplates.persistence.UUTemplateFilesManager;
import bratatix.uutemplates.view.desktop.CustomizableAreaViewDelegate;
import bratatix.uutemplates.view.desktop.UUTemplateElementView;
import bratatix.uutemplates.view.desktop.UUTemplateLineView;

/**
 * The template screens through MainViewController, its FXML and the stand-in base station.
 */
public class TemplateScreensTest {

	/**
	 * Device id joined in connect, so sends to it are expected to end with status "Done".
	 */
	private static final String JOINED = "00112233445566778899AABBCCDDEEFF";
	/**
	 * Never joined, so the last test expects a send to it to end with an "Error" status and a
	 * dialog.
	 */
	private static final String UNKNOWN = "FFEEDDCCBBAA99887766554433221100";
	/**
	 * Shared by every test: it is created once in connect and closed in disconnect, so the joined
	 * device stays joined across tests.
	 */
	private static StandInFixture fixture;
	/**
	 * main and root are rebuilt by openMain; find and button read root, so they only work after
	 * openMain has run.
	 */
	private MainViewController main;
	private BorderPane root;

	@BeforeClass
	public static void connect() throws Exception {
		fixture = new StandInFixture();
		fixture.standIn.handleLine("join " + JOINED);
		// The join reaches the program asynchronously, so this waits up to 5000 ms until the
		// devices model knows the id; without the wait, a first send could target a device the
		// program has not seen yet.
		StandInFixture.await(() -> fixture.devices.getDeviceForId(DatatypeConverter.parseHexBinary(JOINED)) != null, 5000);
	}

	@AfterClass
	public static void disconnect() {
		fixture.close();
	}

	/** The main window as the program opens it, connected. */
	private void openMain() throws Exception {
		main = new MainViewController(fixture.messages, fixture.devices);
		root = onFx(() -> {
			BorderPane p = (BorderPane) load(Main.class, "templates/mainViewController.fxml", main);
			// The Scene is not kept, but it makes root part of a scene, so that applyCss in find
			// has an effect.
			new Scene(p, 1280, 900);
			return p;
		});
		// Run as a separate onFx call after loading, so the FXML controller is fully initialised
		// before authentication is reported as successful.
		onFx(() -> { main.authenticationFinished(true); return null; });
	}

	@SuppressWarnings("unchecked")
	private <T extends Node> T find(String id) {
		root.applyCss(); // skins: tab and scroll pane contents, combo box actions
		// Only the center of the BorderPane is searched, and a missing id yields null, which
		// callers cast without checking.
		return (T) root.getCenter().lookup("#" + id);
	}

	private Button button(String text, int nth) {
		// Keeps the buttons whose text matches exactly, in scene-graph order, and returns the nth,
		// counted from 0; for example, button("QR Code", 1) is the second QR Code button, and too
		// few matches throws IndexOutOfBoundsException.
		return root.getCenter().lookupAll(".button").stream().filter(n -> n instanceof Button && text.equals(((Button) n).getText()))
				.map(n -> (Button) n).collect(Collectors.toList()).get(nth);
	}

	private void enter(String id, String text) {
		TextField f = find(id);
		f.setText(text);
		// setText alone does not commit the value; firing an ActionEvent runs the field's onAction
		// handler, as pressing Enter would.
		f.fireEvent(new ActionEvent());
	}

	private static void press(Node n) {
		// A synthetic press with the primary button, click count 1 and primaryButtonDown set, at
		// coordinates 0,0.
		n.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	/** A copy of the first customizable template of the tag type in tag_templates/, loaded from the copy. */
	private static UUTemplate tempCopy(UUTagType tagType) throws Exception {
		// File names are built as <root>_template_<i>.xml under DEFAULT_TEMPLATES_PATH, for each
		// index below MAX_TEMPLATES.
		String rootName = UUTemplatesManager.TEMPLATE_NAMES_IN_FILES.get(tagType);
		for (int i = 0; i < UUTemplatesManager.MAX_TEMPLATES; i++) {
			File f = new File(MainViewController.DEFAULT_TEMPLATES_PATH + rootName + "_template_" + i + ".xml");
			// Missing indices are skipped, so the numbering may have gaps.
			UUTemplate t = f.exists() ? UUTemplateFilesManager.loadUUTemplateFromFile(f, 0) : null;
			if (t != null && t.isCustomizable()) {
				File copy = File.createTempFile("template", ".xml");
				copy.deleteOnExit();
				Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The template is loaded from the copy with its original index i, so edits and
				// Save go to the temporary file, which is deleted when the JVM exits.
				return UUTemplateFilesManager.loadUUTemplateFromFile(copy, i);
			}
		}
		// Reached only when no index holds a customizable template of this type.
		throw new AssertionError("no customizable template for " + tagType);
	}

	/** Picks the device, presses Send and waits for the status to leave "Waiting for Tag". */
	private String send(String uuid) throws Exception {
		onFx(() -> {
			ComboBox<String> combo = find("comboEUUID");
			combo.setValue(uuid);
			button("Send", 0).fire();
			return null;
		});
		// Polls from the test thread for up to 20000 ms; an exception from onFx counts as not
		// finished yet.
		StandInFixture.await(() -> {
			try {
				String s = onFx(() -> ((Label) find("labelStatus")).getText());
				return s.equals("Done") || s.startsWith("Error");
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		// Status and progress are joined by a space, for example "Done 1.0" when the bar is full.
		return onFx(() -> ((Label) find("labelStatus")).getText() + " " + ((ProgressBar) find("progressBar")).getProgress());
	}

	@Test
	public void templatesScreenShowsOneTabPerTagTypeWithPreviewsOfTagTemplates() throws Exception {
		openMain();
		onFx(() -> {
			TabPane tabs = find("tabPane");
			assertEquals(UUTemplatesManager.TEMPLATE_TYPES.size(), tabs.getTabs().size());
			for (UUTemplateType type : UUTemplatesManager.TEMPLATE_TYPES.values()) {
				// The tab is matched by its title; get throws if no tab has that title.
				Tab tab = tabs.getTabs().stream().filter(t -> t.getText().equals(type.getTitle())).findFirst().get();
				GridPane grid = (GridPane) tab.getContent().lookup("#gridPane");
				int item = 0;
				for (int i = 0; i < UUTemplatesManager.MAX_TEMPLATES; i++) {
					File f = new File("tag_templates/" + type.getFileRootName() + "_template_" + i + ".xml");
					if (!f.exists()) {
						continue;
					}
					// Cells follow the existing files in index order, and item counts only files
					// that exist, so the nth existing file maps to the nth cell.
					Parent cell = (Parent) grid.getChildren().get(item++);
					ImageView preview = (ImageView) ((Pane) cell.lookup("#previewPane")).getChildren().get(0);
					assertEquals(type.getWidth(), (int) preview.getImage().getWidth());
					// a template that is not customizable shows no edit button
					boolean customizable = UUTemplateFilesManager.loadUUTemplateFromFile(f, i).isCustomizable();
					assertEquals(customizable, cell.lookup("#btnEditTemplate") != null);
				}
				// Each type needs at least one template file, and the grid holds no extra cells.
				assertTrue(item > 0);
				assertEquals(item, grid.getChildren().size());
			}
			UUTemplateType type = UUTemplatesManager.TEMPLATE_TYPES.get(UUTagType.UUTag_UMA_270);
			// An item built straight from a non-customizable template (third argument false)
			// checks the missing edit button independently of the files on disk.
			Parent fixedItem = load(Main.class, "templates/TemplateListItem.fxml",
					new TemplateListItemController(main, new UUTemplate("fixed", type, false, 0, "x.xml")));
			assertTrue(fixedItem.lookup("#btnEditTemplate") == null && fixedItem.lookup("#previewPane") != null);
			// send all, edit and update open their views
			((Button) tabs.getTabs().get(0).getContent().lookup(".button")).fire();
			assertFalse(find("checkboxRefreshTag").isVisible());
			// Each action replaced the center view, so the templates screen is reopened before the
			// next button is looked up.
			main.btnTemplatesPressed();
			Button edit = (Button) tabs.getTabs().get(0).getContent().lookup("#btnEditTemplate");
			edit.fire();
			assertEquals("Edit Template", ((Label) find("labelTitle")).getText());
			main.btnTemplatesPressed();
			tabs.getTabs().get(0).getContent().lookupAll(".button").stream()
					.filter(b -> "Update".equals(((Button) b).getText())).map(b -> (Button) b).findFirst().get().fire();
			assertEquals("Update Tag", ((Label) find("labelTitle")).getText());
			return null;
		});
	}

	@Test
	public void editAddsMovesChangesDeletesSavesAndClears() throws Exception {
		openMain();
		// The counts are taken before editing, so every assertion is relative to whatever the
		// copied template already holds.
		UUTemplate t = tempCopy(UUTagType.UUTag_UMA_270);
		int custom = t.getCustomizableAreas().size(), fixed = t.getFixedAreas().size(), lines = t.getuLines().size();
		onFx(() -> {
			main.showTemplateEditView(t);
			// In the edit view every Line has exactly the style class "line-area"; the update-view
			// test expects the opposite.
			assertTrue(((Pane) find("previewPane")).getChildren().stream().filter(n -> n instanceof Line)
					.allMatch(n -> n.getStyleClass().equals(List.of("line-area"))));
			Label selected = find("labelAreaSelected");
			ComboBox<String> subType = find("selectAreaSubType");
			// The new text area is appended at index custom and becomes the selected area, so the
			// label and the sub-type combo refer to it.
			button("Text", 0).fire();
			assertEquals(custom + 1, t.getCustomizableAreas().size());
			CustomizableArea text = t.getCustomizableAreas().get(custom);
			assertTrue(selected.getText().endsWith("[Updatable]"));
			assertEquals(TextCustomizableArea.uufontStrings, subType.getItems());
			subType.getSelectionModel().select(1);
			assertEquals(1, text.getSubTypeIndex());
			((TextField) find("textFieldW")).setText("100");
			((TextField) find("textFieldH")).setText("30");
			((TextField) find("textFieldY")).setText("20");
			// W, H and Y are set without committing; the Enter on X commits all four, giving the
			// rectangle 10,20,100,30.
			enter("textFieldX", "10");
			assertEquals(new Rectangle2D(10, 20, 100, 30), rect(text));
			// a width beyond the template's right edge is refused and marked
			enter("textFieldW", "1000");
			assertEquals(100, (int) text.getRectangle().getWidth());
			assertTrue(((TextField) find("textFieldW")).getPseudoClassStates().contains(PseudoClass.getPseudoClass("error")));
			((RadioButton) find("radioFixed")).fire();
			assertTrue(t.getFixedAreas().contains(text) && !t.getCustomizableAreas().contains(text));
			assertTrue(selected.getText().endsWith("[Fixed]"));

			button("Barcode", 0).fire();
			// The text area has left the customizable list, so the new barcode takes index custom.
			BarcodeCustomizableArea bc = (BarcodeCustomizableArea) t.getCustomizableAreas().get(custom);
			assertEquals(BarcodeCustomizableArea.uubarcodeStrings, subType.getItems());
			subType.getSelectionModel().select(2);
			assertEquals(2, bc.getSubTypeIndex());
			// The second "QR Code" button adds a fixed area; together with the moved text area,
			// the fixed count rises by two.
			button("QR Code", 1).fire();
			assertEquals(fixed + 2, t.getFixedAreas().size());

			button("Horizontal", 0).fire();
			// The horizontal line is appended at index lines, and the width field is relabelled
			// "Length" for it.
			UUTemplateLine line = t.getuLines().get(lines);
			assertEquals("Length", ((Label) find("labelW")).getText());
			((TextField) find("textFieldW")).setText("80");
			((TextField) find("textFieldY")).setText("60");
			enter("textFieldX", "5");
			assertEquals(80, (int) line.getLength());
			assertEquals(5, (int) line.getRectangle().getX());
			// Adding a vertical line and then deleting one leaves exactly one more line than at
			// the start.
			button("Vertical", 0).fire();
			button("Delete", 0).fire();
			assertEquals(lines + 1, t.getuLines().size());

			button("Save", 0).fire();
			// Reloading from the copy's path checks what Save actually wrote, not the in-memory
			// template.
			UUTemplate saved = UUTemplateFilesManager.loadUUTemplateFromFile(new File(t.getFilePath()), 0);
			assertEquals(custom + 1, saved.getCustomizableAreas().size());
			assertEquals(fixed + 2, saved.getFixedAreas().size());
			assertEquals(lines + 1, saved.getuLines().size());
			// The saved text area is picked out among the fixed areas by its x value of 10.
			CustomizableArea savedText = saved.getFixedAreas().stream().filter(a -> a.getRectangle().getX() == 10).findFirst().get();
			assertEquals(rect(text), rect(savedText));
			assertEquals(1, savedText.getSubTypeIndex());
			assertEquals(2, saved.getCustomizableAreas().get(custom).getSubTypeIndex());
			return null;
		});
		// Clear asks for confirmation first
		Platform.runLater(() -> button("Clear", 0).fire());
		assertFalse(closeDialogs(5000).isEmpty());
		onFx(() -> {
			// After confirmation, all three element lists and the preview are empty.
			assertTrue(t.getCustomizableAreas().isEmpty() && t.getFixedAreas().isEmpty() && t.getuLines().isEmpty());
			assertTrue(((Pane) find("previewPane")).getChildren().isEmpty());
			return null;
		});
	}

	@Test
	public void elementViewTakenOutOfInteractionIgnoresPresses() throws Exception {
		UUTemplate t = tempCopy(UUTagType.UUTag_UMA_270);
		List<UUTemplateElementView> clicked = new ArrayList<>();
		CustomizableAreaViewDelegate delegate = new CustomizableAreaViewDelegate() {
			public void areaClicked(UUTemplateElementView area) {
				clicked.add(area);
			}

			public void areaMoved(UUTemplateElementView area) {
			}
		};
		onFx(() -> {
			// Built directly, without the main window, so only the view and the delegate are
			// involved.
			UUTemplateLineView view = new UUTemplateLineView(t.getuLines().get(0), 1);
			view.setUserInteractionEnabled(true, delegate, 0, 0, t.getWidth(), t.getHeight());
			press(view.getNode());
			// After interaction is disabled, the second press must not reach the delegate, so only
			// one click is recorded.
			view.setUserInteractionEnabled(false, delegate, 0, 0, t.getWidth(), t.getHeight());
			press(view.getNode());
			return null;
		});
		assertEquals(1, clicked.size());
	}

	/**
	 * Copies the coordinates into a Rectangle2D, so assertEquals compares values.
	 */
	private static Rectangle2D rect(CustomizableArea a) {
		return new Rectangle2D(a.getRectangle().getX(), a.getRectangle().getY(), a.getRectangle().getWidth(), a.getRectangle().getHeight());
	}

	@Test
	public void updateSetsAnUpdatableValueRefusesTooLongTextAndSendsIt() throws Exception {
		openMain();
		UUTemplate t = tempCopy(UUTagType.UUTag_UMA_270);
		TextCustomizableArea text = (TextCustomizableArea) t.getCustomizableAreas().stream()
				.filter(a -> a instanceof TextCustomizableArea).findFirst().get();
		// without the fixed label, the line's view follows an updatable area's
		assertTrue(t.removeTemplateElement(t.getFixedAreas().get(0)));
		onFx(() -> {
			main.showTemplateUdpdateView(t);
			// The update view shows no editing toolbar.
			assertTrue(((Pane) find("containerLeftToolBar")).getChildren().isEmpty());
			Node line = ((Pane) find("previewPane")).getChildren().stream().filter(n -> n instanceof Line).findFirst().get();
			// Lines in the update view have no press handler and no style class.
			assertTrue(line.getOnMousePressed() == null && line.getStyleClass().isEmpty());
			// The area's view is found by its layout position, which equals the area's rectangle x
			// and y.
			Node view = ((Pane) find("previewPane")).getChildren().stream()
					.filter(n -> n.getLayoutX() == text.getRectangle().getX() && n.getLayoutY() == text.getRectangle().getY()).findFirst().get();
			// Pressing selects the area, so the "input" field then edits its value.
			press(view);
			enter("input", "AB");
			assertEquals("AB", text.getValue());
			// The overlong value is refused with a dialog, and the value stays "AB", as checked at
			// 320.
			enter("input", "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
			return null;
		});
		List<String> refused = closeDialogs(5000);
		assertTrue(refused.toString(), refused.toString().contains("too long") || refused.toString().contains("Exceeded"));
		// The count is taken before sending, so the assertion at 325 measures only the frames this
		// send added.
		int frames = fixture.standIn.getGoodTagFrames();
		onFx(() -> {
			assertEquals("AB", text.getValue());
			button("Send to tag", 0).fire();
			return null;
		});
		assertEquals("Done 1.0", send(JOINED));
		assertTrue(fixture.standIn.getGoodTagFrames() > frames);
		assertEquals(0, fixture.standIn.getBadTagFrames());
		// The printed log must show a Downlink to the joined device that was acknowledged with
		// 0x00.
		assertTrue(fixture.standIn.getPrinted().stream().anyMatch(l -> l.startsWith("recv Downlink") && l.contains("to=" + JOINED) && l.contains("ack=0x00")));
	}

	@Test
	public void sendTemplateAndAllTemplatesOfATypeAndAnUnknownDevice() throws Exception {
		openMain();
		UUTemplate t = tempCopy(UUTagType.UUTag_UMA_270);
		int frames = fixture.standIn.getGoodTagFrames();
		onFx(() -> {
			main.showTemplateEditView(t);
			button("Send to tag", 0).fire();
			return null;
		});
		assertEquals("Done 1.0", send(JOINED));
		// The number of good frames for one template serves as the unit for the send-all check.
		int one = fixture.standIn.getGoodTagFrames() - frames;
		assertTrue(one > 0);

		// all templates of a type: two copies in the manager
		UUTemplatesManager manager = new UUTemplatesManager();
		// Two copies in the manager mean send-all sends two templates, so the total from the
		// baseline is one plus two, which gives 3 * one.
		manager.loadAllTemplatesFromFiles(List.of(new File(t.getFilePath()), new File(tempCopy(UUTagType.UUTag_UMA_270).getFilePath())), true);
		// The view is set directly, without going through the templates screen.
		onFx(() -> main.setCurrentView(new SendTemplatesToTagViewController(main, fixture.messages, fixture.devices,
				t.getTemplateType(), manager), null, Main.class.getResource("templates/SelectEDandSend.fxml")));
		assertEquals("Done 1.0", send(JOINED));
		assertEquals(3 * one, fixture.standIn.getGoodTagFrames() - frames);
		assertEquals(0, fixture.standIn.getBadTagFrames());

		// A send to the never-joined id must end with an "Error" status and show a dialog.
		String failed = send(UNKNOWN);
		assertTrue(failed, failed.startsWith("Error"));
		assertFalse(closeDialogs(5000).isEmpty());
	}
}
