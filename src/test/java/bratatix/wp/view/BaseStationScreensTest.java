package bratatix.wp.view;

import static bratatix.testutil.FxTestSupport.awaitFx;
import static bratatix.testutil.FxTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.bind.DatatypeConverter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bratatix.testutil.FxTestSupport;
import bratatix.testutil.StandInFixture;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.messages.pscommands.PSCommandAddDevicesToMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandBlacklistChannels;

/**
 * The base station screens, loaded from their FXML with their controllers, against the stand-in
 * base station.
 */
public class BaseStationScreensTest {

	private static final String D1 = "000102030405060708090A0B0C0D0E0F";
	private static final String D2 = "101112131415161718191A1B1C1D1E1F";
	private static final long T = StandInFixture.TIMEOUT;

	private static StandInFixture f;
	private static Stage stage;
	/**
	 * Written by the status receiver, which may run off the test thread, and polled by awaits,
	 * hence volatile.
	 */
	private static volatile String status = "";
	/**
	 * The controller now on show, kept so the next open can hide it before showing the new one.
	 */
	private static RefreshableViewController current;
	private static final CommandStatusReceiver STATUS = s -> status = s;

	@BeforeClass
	public static void setUp() throws Exception {
		f = new StandInFixture();
		stage = onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(new Pane(), 1100, 800));
			s.show();
			return s;
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		onFx(() -> { stage.close(); return null; });
		f.close();
	}

	/** Loads the screen into the stage and shows it as the main window does (onShow). */
	private static Parent open(String fxml, RefreshableViewController vc) throws Exception {
		return onFx(() -> {
			Parent p = FxTestSupport.load(BaseStationScreensTest.class, fxml, vc);
			stage.getScene().setRoot(p);
			// CSS and layout are applied before returning so that lookups by id and style class,
			// such as ".button", find the screen's nodes.
			p.applyCss();
			p.layout();
			if (current != null)
				current.onHide();
			current = vc;
			vc.onShow();
			return p;
		});
	}

	@SuppressWarnings("unchecked")
	private static <N extends Node> N node(Node p, String id) throws Exception {
		// lookup returns null when no node has that id. The cast is unchecked, so a wrong type
		// fails where the node is used.
		return onFx(() -> (N) p.lookup("#" + id));
	}

	private static void fx(Runnable r) throws Exception {
		onFx(() -> { r.run(); return null; });
	}

	/** Fires the button with this text inside p; one that opens a dialog is fired later, not waited for. */
	private static void click(Node p, String text) throws Exception {
		// Takes the first button in document order with that exact text. get() throws when none
		// matches.
		Button b = onFx(() -> (Button) p.lookupAll(".button").stream()
				.filter(n -> text.equals(((Button) n).getText())).findFirst().get());
		// The press is queued instead of run inside onFx. A button that opens a modal dialog then
		// blocks only its own queued task, while the empty onFx below still runs in the dialog's
		// nested event loop. That is how click returns in both cases.
		Platform.runLater(b::fire);
		fx(() -> {});
	}

	private static boolean marked(Node n, String pseudoClass) {
		return n.getPseudoClassStates().contains(PseudoClass.getPseudoClass(pseudoClass));
	}

	/** Waits for a dialog, then runs the action on each dialog that is showing (on the FX thread). */
	private static void onDialogs(Consumer<DialogPane> action) throws Exception {
		// Waits until any window's root is a DialogPane.
		awaitFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane));
		// Copies the window list first because the action may close dialogs and change the live
		// list while it is being walked.
		fx(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w.getScene() != null).map(w -> w.getScene().getRoot())
				.filter(r -> r instanceof DialogPane)
				.forEach(r -> action.accept((DialogPane) r)));
	}

	/** Types text into the input dialog that is showing; closeDialogs then answers OK. */
	private static void typeInDialog(String text) throws Exception {
		onDialogs(d -> ((TextField) d.lookup(".text-field")).setText(text));
		FxTestSupport.closeDialogs(T);
	}

	/** Answers the dialog that is showing with Cancel, then gives a send it made time to land. */
	private static void cancelDialog() throws Exception {
		onDialogs(d -> ((Button) d.lookupButton(ButtonType.CANCEL)).fire());
		Thread.sleep(500);
	}

	private ConfigurationViewController config() {
		// A fresh controller for each test, sharing the fixture's device model and message queue.
		return new ConfigurationViewController(f.devices, f.messages, STATUS);
	}

	@Test
	public void baseChannelSetThenGetAndOutOfRangeMarked() throws Exception {
		Parent p = open("ConfigurationView.fxml", config());
		TextField in = node(p, "inputNewFrequencyValue");
		Label last = node(p, "labelLastFreqValue");
		Node box = node(p, "baseFrequencyContainer");

		fx(() -> in.setText("6000"));
		click(box, "Set");
		// 6000 is refused on the spot: the field is marked and no dialog appears within 300 ms.
		assertTrue(marked(in, "error") && FxTestSupport.closeDialogs(300).isEmpty());

		fx(() -> in.setText("9000"));
		click(box, "Set");
		FxTestSupport.closeDialogs(T);
		StandInFixture.await(() -> f.standIn.getChannel() == 9000, T);
		assertFalse(marked(in, "error"));

		// The label is emptied first so that seeing "9000" proves Get filled it again.
		fx(() -> last.setText(""));
		click(box, "Get");
		awaitFx(() -> last.getText().equals("9000"));
	}

	@Test
	public void blacklistAddSetRemoveRead() throws Exception {
		Parent p = open("ConfigurationView.fxml", config());
		Pane list = node(p, "blacklistChannelContainer");
		TextField in = node(p, "inputNewBlacklistedChannel");
		// Rows carry ids of the form channel_container_<channel>. The check wants 1500 and 2000
		// present and 1400 gone.
		Callable<Boolean> shown1500and2000 = () -> list.lookup("#channel_container_1500") != null
				&& list.lookup("#channel_container_2000") != null && list.lookup("#channel_container_1400") == null;

		// A comma-separated entry adds each channel, here 1400 and 1500.
		fx(() -> in.setText("1400, 1500"));
		click(list, "Add");
		StandInFixture.await(() -> f.standIn.getBlacklist().equals(Arrays.asList(1400, 1500)), T);
		awaitFx(() -> list.lookup("#channel_container_1400") != null && list.lookup("#channel_container_1500") != null);

		f.messages.sendMessage(new PSCommandBlacklistChannels(new int[] { 2000 }, c -> {}));
		StandInFixture.await(() -> f.standIn.getBlacklist().contains(2000), T);
		click(list, "Set");
		cancelDialog();
		assertTrue(f.standIn.getBlacklist().contains(2000));
		click(list, "Set");
		FxTestSupport.closeDialogs(T);
		StandInFixture.await(() -> f.standIn.getBlacklist().equals(Arrays.asList(1400, 1500)), T);

		click(node(list, "channel_container_1400"), "Remove");
		StandInFixture.await(() -> f.standIn.getBlacklist().equals(Arrays.asList(1500)), T);
		awaitFx(() -> list.lookup("#channel_container_1400") == null);

		// 2000 is added behind the screen again, so the Read below must show it next to 1500 and
		// without the removed 1400.
		f.messages.sendMessage(new PSCommandBlacklistChannels(new int[] { 2000 }, c -> {}));
		click(list, "Read");
		awaitFx(shown1500and2000);

		fx(() -> in.setText("1381"));
		click(list, "Add");
		// 1381 is marked as an error and is not sent.
		assertTrue(marked(in, "error"));
	}

	@Test
	public void multicastGroupsReadAddSetAndPerGroupAddRemove() throws Exception {
		Parent p = open("ConfigurationView.fxml", config());
		Node box = node(p, "multicastContainer");
		Pane groups = node(p, "multicastGroupsContainer");
		HashMap<Short, List<byte[]>> g5 = new HashMap<>();
		g5.put((short) 5, Collections.singletonList(DatatypeConverter.parseHexBinary(D1)));
		f.messages.sendMessage(new PSCommandAddDevicesToMulticastGroup(g5, c -> {}));
		StandInFixture.await(() -> f.standIn.getMulticastGroups().containsKey(5), T);

		click(box, "Read");
		awaitFx(() -> devicesShown(groups, "5").equals(D1));

		fx(() -> ((TextField) p.lookup("#inputNewMulticastGroup")).setText("7"));
		// Add Group creates group 7 on the screen. Its devices are then added through a dialog and
		// sent.
		click(box, "Add Group");
		awaitFx(() -> group(groups, "7") != null);
		click(group(groups, "7"), "Add Devices");
		typeInDialog(D2);
		StandInFixture.await(() -> f.standIn.getMulticastGroups().getOrDefault(7, List.of()).contains(D2), T);
		awaitFx(() -> devicesShown(groups, "7").equals(D2));

		click(group(groups, "5"), "Remove Devices");
		typeInDialog(D1);
		StandInFixture.await(() -> f.standIn.getMulticastGroups().get(5).isEmpty(), T);
		awaitFx(() -> devicesShown(groups, "5").isEmpty());

		HashMap<Short, List<byte[]>> g9 = new HashMap<>();
		g9.put((short) 9, Collections.singletonList(DatatypeConverter.parseHexBinary(D1)));
		f.messages.sendMessage(new PSCommandAddDevicesToMulticastGroup(g9, c -> {}));
		StandInFixture.await(() -> f.standIn.getMulticastGroups().containsKey(9), T);
		click(box, "Set");
		cancelDialog();
		assertTrue(f.standIn.getMulticastGroups().containsKey(9));
		click(box, "Set");
		FxTestSupport.closeDialogs(T);
		Map<Integer, List<String>> expected = new HashMap<>();
		expected.put(5, List.of());
		expected.put(7, List.of(D2));
		StandInFixture.await(() -> f.standIn.getMulticastGroups().equals(expected), T);
	}

	private static Parent group(Pane groups, String id) {
		// Finds the group row whose labelGroupId text equals the id, or null when none does.
		return (Parent) groups.getChildren().stream()
				.filter(n -> id.equals(((Label) n.lookup("#labelGroupId")).getText())).findFirst().orElse(null);
	}

	private static String devicesShown(Pane groups, String id) {
		Parent g = group(groups, id);
		// Returns "?" while the group is missing, so an await on "" or on a device id cannot pass
		// early. Otherwise it joins, with commas, the texts of the labels directly inside
		// devicesPane.
		return g == null ? "?" : String.join(",", g.lookupAll(".label").stream().filter(n -> n.getParent().getId() != null
				&& n.getParent().getId().equals("devicesPane")).map(n -> ((Label) n).getText()).toArray(String[]::new));
	}

	@Test
	public void bsParameterSetGetSaveDefaultAndReadStatus() throws Exception {
		Parent p = open("ConfigurationView.fxml", config());
		Node row = onFx(() -> ((Pane) p.lookup("#bsParametersContainer")).getChildren().get(0));
		TextField in = node(row, "input");
		Label value = node(row, "labelValue");

		fx(() -> in.setText("31"));
		click(row, "Set");
		assertTrue(marked(in, "error"));
		fx(() -> in.setText("25"));
		click(row, "Set");
		StandInFixture.await(() -> Long.valueOf(25).equals(f.standIn.getParameter(1)), T);
		awaitFx(() -> value.getText().equals("Value: 25"));
		f.devices.setBSParameterValue(0, 0L);
		awaitFx(() -> value.getText().equals("Value: 0"));
		click(row, "Get");
		awaitFx(() -> value.getText().equals("Value: 25"));

		click(p, "Save Current Settings as Default");
		StandInFixture.await(() -> status.contains("succesfully")
				&& f.standIn.getPrinted().stream().anyMatch(l -> l.contains("SetCurrentSettingsAsDefault")), T);

		f.devices.setBSParameterValue(0, 0L);
		fx(() -> ((Label) p.lookup("#labelLastFreqValue")).setText(""));
		click(p, "Read Status");
		int mode = f.standIn.getRunMode();
		// The expected label is the status text for modes 0 and 1, and "-----" for any other mode.
		String modeText = mode < 2 ? ConfigurationViewController.RUN_MODE_STATUS[mode] : "-----";
		// Read Status has to refill all three values that were cleared or zeroed just before it.
		awaitFx(() -> ((Label) p.lookup("#labelLastRunMode")).getText().equals(modeText)
				&& ((Label) p.lookup("#labelLastFreqValue")).getText().equals(Integer.toString(f.standIn.getChannel()))
				&& value.getText().equals("Value: 25"));
	}

	@Test
	public void sdrParameterSetAndOutOfRangeRefused() throws Exception {
		Parent p = open("SDRView.fxml", new SDRViewController(f.devices, f.messages, STATUS));
		Node row = onFx(() -> ((Pane) p.lookup("#txContainer")).getChildren().get(0));
		TextField in = node(row, "input");

		fx(() -> in.setText("12"));
		click(row, "Set");
		StandInFixture.await(() -> Integer.valueOf(12).equals(f.standIn.getSdrValue(1)), T);
		awaitFx(() -> marked(in, "success") && f.devices.getSDRParameterForId(1).getValueStr().equals("12"));

		fx(() -> in.setText("32"));
		click(row, "Set");
		assertTrue(marked(in, "error"));
		assertEquals(Integer.valueOf(12), f.standIn.getSdrValue(1));
	}

	@Test
	public void fpgaRegisterReadEditFieldWriteReadBack() throws Exception {
		Parent p = open("FPGAView.fxml", new FPGAViewController(f.devices, f.messages, STATUS));
		// The first tab edits register 0.
		Node reg = onFx(() -> ((TabPane) p.lookup("#tabPane")).getTabs().get(0).getContent());
		TextField value = node(reg, "regValueTextField");
		Pane fields = node(reg, "fieldsVBOX");

		fx(() -> value.setText("00000000"));
		click(reg, "Set");
		click(reg, "Read");
		TextField mode = node(fields.getChildren().get(1), "inputValue");
		awaitFx(() -> value.getText().equals("00000A03") && mode.getText().equals("1"));

		fx(() -> mode.setText("5"));
		click(reg, "Write");
		// The result fits a field starting at bit 1: 0x0A03 holds 1 there (0b0011). Putting 5 in
		// its place gives 0b1011, so 0x0A0B, with the other bits kept.
		StandInFixture.await(() -> f.standIn.getFpgaRegister(0) == 0x00000A0B, T);
		awaitFx(() -> value.getText().equals("00000A0B"));

		fx(() -> value.setText("00000000"));
		click(reg, "Set");
		click(reg, "Read");
		awaitFx(() -> value.getText().equals("00000A0B"));
	}

	@Test
	public void sibWrittenAndRead() throws Exception {
		Parent p = open("SIBView.fxml", new SIBViewController(f.devices, f.messages, STATUS));
		// Each pair is a field suffix and its value. The text fields have ids input_<field>.
		String[][] inputs = { { "frame_duration", "2" }, { "even_ra_mcs", "4" }, { "odd_ra_mcs", "5" },
				{ "hop_first_ch", "100" }, { "hop_last_ch", "10" }, { "hop_ch_nb", "8" } };
		fx(() -> {
			for (String[] i : inputs)
				((TextField) p.lookup("#input_" + i[0])).setText(i[1]);
			((javafx.scene.control.CheckBox) p.lookup("#checkboxIsSIB1")).setSelected(true);
		});
		click(p, "Write SIB");
		StandInFixture.await(() -> f.standIn.getSib().length == 17, T);
		// 17 bytes = 9 for SIB0 (2 FFFF 4 5 and flag 01) + 8 for SIB1 (100 10 8 and a trailing
		// 0000), all little-endian. The field not filled in goes out as FFFF.
		assertEquals("0200FFFF040005000164000A0008000000", DatatypeConverter.printHexBinary(f.standIn.getSib()));

		awaitFx(() -> ((Label) p.lookup("#label_include_sib1")).getText().equals("true"));
		f.devices.setSIB(new UUSIB0((short) 0, (short) 0, (short) 0, (short) 0, null));
		awaitFx(() -> ((Label) p.lookup("#label_include_sib1")).getText().equals("false"));
		click(p, "Read SIB");
		awaitFx(() -> ((Label) p.lookup("#label_frame_duration")).getText().equals("2")
				&& ((Label) p.lookup("#label_include_sib1")).getText().equals("true")
				&& ((Label) p.lookup("#label_hop_last_ch")).getText().equals("10"));

		fx(() -> ((javafx.scene.control.CheckBox) p.lookup("#checkboxIsSIB1")).setSelected(false));
		click(p, "Write SIB");
		// With SIB1 unchecked only the 9 SIB0 bytes are written.
		StandInFixture.await(() -> f.standIn.getSib().length == 9, T);
	}

	@Test
	public void testModesListedAndOneStarted() throws Exception {
		Parent p = open("TestModeView.fxml", new TestModeViewController(f.devices, f.messages, STATUS));
		Pane modes = node(p, "testModeBtnsContainer");
		// The mode list arrives after onShow, so the test waits for the choice box before using
		// it.
		awaitFx(() -> !modes.getChildren().isEmpty() && modes.getChildren().get(0) instanceof ChoiceBox);
		ChoiceBox<?> choice = onFx(() -> (ChoiceBox<?>) modes.getChildren().get(0));
		assertEquals(f.standIn.getTestModes().toString(), onFx(() -> choice.getItems().toString()));
		assertEquals(2, (int) onFx(() -> ((Pane) p.lookup("#bsParametersContainer")).getChildren().size()));

		fx(() -> choice.getSelectionModel().select(1));
		click(modes, "Start Test");
		StandInFixture.await(() -> f.standIn.getRunMode() == 3, T);
		TextArea terminal = node(p, "textArea");
		awaitFx(() -> terminal.getText().contains("> " + f.standIn.getTestModes().get(1)));

		click(p, "Stop");
		StandInFixture.await(() -> f.standIn.getRunMode() == 0, T);
		click(p, "Clear");
		// Clear is checked right away because click returns only after the press has run.
		assertEquals("", terminal.getText());
	}

	@Test
	public void atCommandAnsweredWithHistory() throws Exception {
		Parent p = open("ATCommandView.fxml", new ATCommandViewController(f.devices, f.messages, STATUS));
		TextField in = node(p, "textFieldInput");
		TextArea terminal = node(p, "textArea");
		fx(() -> terminal.clear());

		for (String cmd : new String[] { "AT+VER", "AT+ID" }) {
			fx(() -> in.setText(cmd));
			click(p, "Send");
		}
		awaitFx(() -> terminal.getText().contains("AT+VER\n") && terminal.getText().contains("AT+ID\n")
				&& terminal.getText().contains("OK"));
		StandInFixture.await(() -> f.standIn.getPrinted().stream().anyMatch(l -> l.endsWith("text=AT+ID")), T);

		// History walk: UP gives the newest (AT+ID), then the older one, and at the oldest UP
		// stays put. DOWN steps back, and DOWN past the newest empties the field.
		String[] expected = { "AT+ID", "AT+VER", "AT+VER", "AT+ID", "" };
		KeyCode[] keys = { KeyCode.UP, KeyCode.UP, KeyCode.UP, KeyCode.DOWN, KeyCode.DOWN };
		for (int i = 0; i < keys.length; i++) {
			KeyCode k = keys[i];
			fx(() -> in.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false)));
			assertEquals(expected[i], in.getText());
		}
	}
}
