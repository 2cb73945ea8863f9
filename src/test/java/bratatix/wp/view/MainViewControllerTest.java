package bratatix.wp.view;

import static bratatix.testutil.FxTestSupport.awaitFx;
import static bratatix.testutil.FxTestSupport.closeDialogs;
import static bratatix.testutil.FxTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.xml.bind.DatatypeConverter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bratatix.testutil.FxTestSupport;
import bratatix.testutil.StandInFixture;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandGetBaseChannel;

/**
 * The main window (real FXML and controllers) against the stand-in base station.
 */
public class MainViewControllerTest {

	private static final String ED = "00112233445566778899AABBCCDDEEFF";
	private static final String UNKNOWN_ED = "FFEEDDCCBBAA99887766554433221100";
	private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");
	private static StandInFixture f;
	private static MainViewController main;
	private static Stage stage;

	@BeforeClass
	public static void setUp() throws Exception {
		f = new StandInFixture();
		File names = File.createTempFile("wp-names", ".csv");
		names.deleteOnExit();
		Files.writeString(names.toPath(), "uuid,name\n" + f.standIn.getIdHex() + ",Lab BS\n");
		System.setProperty("wp.bsNamesFile", names.getPath());
		System.setProperty("wp.discoveryAddress", "127.0.0.1");
		// Disconnected before the window is built, so it opens unconnected with the menu disabled.
		f.messages.disconnect();
		main = onFx(() -> {
			MainViewController mvc = new MainViewController(f.messages, f.devices);
			stage = new Stage();
			stage.setScene(new Scene(FxTestSupport.load(MainViewController.class, "templates/mainViewController.fxml", mvc), 1024, 600));
			stage.show();
			return mvc;
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Turned back on in case a failing test left automatic refresh off.
		RefreshableViewController.setRefreshEnabled(true);
		onFx(() -> {
			main.disconnect();
			stage.close();
			return null;
		});
		f.close();
	}

	private static boolean menuDisabled() {
		return main.rootPane.lookup("#buttonsMenu").isDisabled();
	}

	private static Node center() {
		return main.rootPane.getCenter();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Node> T node(String id) {
		return (T) center().lookup("#" + id);
	}

	/** Fires the button (menu or screen) with that text; call on the FX thread. */
	private static void press(String text) {
		for (Node n : main.rootPane.lookupAll(".button")) {
			if (n.isVisible() && text.equals(((ButtonBase) n).getText())) {
				((ButtonBase) n).fire();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static Stream<TableRow<?>> rows() {
		// Only the rows the table has created are returned, which are about the visible ones, not
		// one per item.
		return center().lookupAll(".table-row-cell").stream().map(n -> (TableRow<?>) n);
	}

	private static void connect(String host, int port) throws Exception {
		onFx(() -> {
			main.inputHost.setText(host);
			main.inputPort.setText(Integer.toString(port));
			main.connectionButtonPressed();
			return null;
		});
	}

	private static void ensureConnected() throws Exception {
		// Connects only when no connection is up, then waits for the menu, which is enabled once
		// connected.
		if (!f.messages.isConnected().get()) {
			connect("127.0.0.1", f.standIn.getPort());
			awaitFx(() -> !menuDisabled());
		}
	}

	private static void open(String menu, String readyId) throws Exception {
		onFx(() -> {
			press(menu);
			return null;
		});
		// The screen counts as open once the node with readyId shows up in the centre pane.
		awaitFx(() -> center().lookup("#" + readyId) != null);
	}

	@Test
	public void startConnectFailAndConnect() throws Exception {
		// The window starts with the templates screen and a disabled menu.
		onFx(() -> {
			main.disconnect();
			return null;
		});
		// After disconnect the menu is disabled and the port input is hidden.
		awaitFx(() -> menuDisabled() && center() != null && !main.inputPort.isVisible());
		// An empty host and a bad port are marked and nothing connects.
		onFx(() -> {
			main.inputHost.setText("");
			main.inputPort.setText("x");
			// An empty host and the port "x" are marked at once. Nothing is sent, so no dialog is
			// waited for.
			main.connectionButtonPressed();
			assertTrue(main.inputHost.getPseudoClassStates().contains(ERROR));
			assertTrue(main.inputPort.getPseudoClassStates().contains(ERROR));
			return null;
		});
		// A refused key and a port nobody listens on say "Connection Failed".
		String key = System.getProperty("wp.keyFile");
		System.setProperty("wp.keyFile", StandInFixture.writeKeyFile().getPath());
		connect("127.0.0.1", f.standIn.getPort());
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("Connection failed"));
		System.setProperty("wp.keyFile", key);
		// A released free port gives a connection refused at the socket, which must produce the
		// same dialog.
		int freePort;
		try (ServerSocket s = new ServerSocket(0)) {
			freePort = s.getLocalPort();
		}
		connect("127.0.0.1", freePort);
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("Connection failed"));
		awaitFx(() -> main.labelStatus.getText().equals("Connection Failed") && menuDisabled());
		// Connected: menu on, the base station's name from the CSV file.
		connect("127.0.0.1", f.standIn.getPort());
		// The title uses the name from the CSV file instead of the raw id.
		awaitFx(() -> !menuDisabled() && main.labelBaseStationId.getText().equals("Base Station Lab BS"));
	}

	@Test
	public void discoverAndConnect() throws Exception {
		onFx(() -> {
			main.disconnect();
			main.inputPort.setText(Integer.toString(f.standIn.getPort()));
			// Queued so the discovery dialog blocks only this task and not the onFx call, leaving
			// closeDialogs free to read and answer it.
			Platform.runLater(main::discoverBSPressed);
			return null;
		});
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("Found 1 Base Station"));
		awaitFx(() -> !menuDisabled());
		// Discovery connects to the station it found, without a separate connect.
		assertTrue(f.messages.isConnected().get());
	}

	@Test
	public void devicesAndDeviceScreens() throws Exception {
		ensureConnected();
		f.standIn.handleLine("join " + ED);
		open("Devices", "labelEDsConnected");
		awaitFx(() -> ((TableView<?>) node("tableView")).getItems().stream()
				.anyMatch(d -> ((UUEndDevice) d).getUUIDString().equals(ED)));
		onFx(() -> {
			TableView<UUEndDevice> table = node("tableView");
			assertTrue(Integer.parseInt(((Label) node("labelEDsConnected")).getText()) >= 1);
			// Selects the joined device's row, then a primary click on the table opens the device
			// screen.
			table.getSelectionModel().select(table.getItems().stream().filter(d -> d.getUUIDString().equals(ED)).findFirst().get());
			table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		// The device screen; window 20 > interval 10 is refused, then set, then release.
		awaitFx(() -> ((TextField) node("labelTitle")).getText().equals("End Device " + ED));
		onFx(() -> {
			((ButtonBase) node("radioSet")).fire();
			((TextField) node("inputInterval")).setText("10");
			((TextField) node("inputWindow")).setText("20");
			press("Send");
			// Window 20 is larger than interval 10, so the field is marked and nothing is sent.
			assertTrue(node("inputWindow").getPseudoClassStates().contains(ERROR));
			((TextField) node("inputWindow")).setText("5");
			press("Send");
			return null;
		});
		awaitFx(() -> ((Label) node("labelScheduleTransferFlag")).getText().equals("Set")
				&& ((Label) node("labelCurrentSTWindow")).getText().equals("5"));
		assertEquals("[1, 10, 5]", java.util.Arrays.toString(f.standIn.getScheduleTransfer(ED)));
		onFx(() -> {
			((ButtonBase) node("radioRelease")).fire();
			press("Send");
			return null;
		});
		awaitFx(() -> ((Label) node("labelScheduleTransferFlag")).getText().equals("Release"));
		// Release sets the stored flag to 0.
		assertEquals(0, f.standIn.getScheduleTransfer(ED)[0]);
		onFx(() -> {
			press("Get");
			return null;
		});
		StandInFixture.await(() -> f.standIn.getPrinted().stream().anyMatch(l -> l.startsWith("recv Command GetScheduleTransfer")), 5000);
	}

	@Test
	public void uplinksScreen() throws Exception {
		ensureConnected();
		open("Uplinks", "tableView");
		f.standIn.handleLine("uplink " + ED + " CAFE");
		f.standIn.handleLine("uplink " + ED + " BEEF");
		awaitFx(() -> {
			TableView<?> t = node("tableView");
			// Newest first: the second uplink, BEEF, is in row 0.
			return t.getItems().size() >= 2 && ((PSUplink) t.getItems().get(0)).getApplicationDataString().equals("BEEF");
		});
		onFx(() -> {
			TableView<PSUplink> t = node("tableView");
			t.getSelectionModel().clearAndSelect(0);
			// Ctrl+C copies the selected row's toString.
			t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
			assertEquals(t.getItems().get(0).toString(), Clipboard.getSystemClipboard().getString());
			press("Copy All");
			// Copy All writes one line per uplink, newest first, each ending in a newline.
			assertTrue(Clipboard.getSystemClipboard().getString().matches("(?s).*BEEF.*\n.*CAFE.*\n"));
			press("Clear");
			assertTrue(t.getItems().isEmpty());
			return null;
		});
	}

	@Test
	public void downlinksScreen() throws Exception {
		ensureConnected();
		f.standIn.handleLine("join " + ED);
		open("Downlinks", "comboEUUID");
		// Firmware controls shown, the extra action taken out.
		assertNull(onFx(() -> node("containerDownlinkExtraAction")));
		onFx(() -> {
			((ComboBox<String>) node("comboEUUID")).setValue(ED);
			((TextField) node("inputDownlinkData")).setText("0102");
			((ButtonBase) node("checkboxAck")).fire();
			press("Send");
			((ButtonBase) node("checkboxListDevices")).fire();
			((TextField) node("inputEDUUIDs")).setText(ED + " " + UNKNOWN_ED);
			((TextField) node("inputDownlinkData")).setText("0A0B");
			// The first send goes to ED with acknowledgement. The second, in list mode, goes to ED
			// and UNKNOWN_ED, so three downlinks are expected.
			press("Send");
			return null;
		});
		// Each of the three has an ack status, and it is 0 exactly when the target is ED.
		awaitFx(() -> ((TableView<?>) node("tableView")).getItems().stream().map(d -> (PSDownlink) d)
				.filter(d -> d.getApplicationDataString().matches("0102|0A0B") && d.getAckStatus() != null
						&& (d.getAckStatus() == 0) == d.getTargetString().equals(ED)).count() == 3);
		// rows scrolled past the unknown target's row and back: only that downlink's row is red
		for (int i = 0; i < 40; i++) {
			// Forty more downlinks make the table scroll, so row cells are reused for other items.
			f.messages.sendMessage(new PSDownlink(new byte[] { 0x0C }, DatatypeConverter.parseHexBinary(ED), 1));
		}
		// 43 = the 3 earlier downlinks + these 40.
		awaitFx(() -> ((TableView<?>) node("tableView")).getItems().size() >= 43);
		for (int row : new int[] { 40, 0 }) {
			onFx(() -> {
				((TableView<?>) node("tableView")).scrollTo(row);
				return null;
			});
			// After scrolling to row 40 and back to 0, every row's red style must match its own
			// item. A reused cell must not keep the colour of the unknown target's row.
			awaitFx(() -> rows().anyMatch(r -> r.getIndex() == row) && rows().allMatch(r -> r.getStyle().contains("tomato")
					== (r.getItem() != null && Boolean.FALSE.equals(((PSDownlink) r.getItem()).getTargetExists()))));
		}
		onFx(() -> {
			press("Copy Failed");
			String failed = Clipboard.getSystemClipboard().getString();
			// Copy Failed copies exactly one line, the downlink to the unknown target.
			assertTrue(failed.contains(UNKNOWN_ED) && failed.split("\n").length == 1);
			((TextField) node("inputDownlinkData")).setText("XYZ");
			// Queued, like the Send Firmware press below, because it opens a dialog that
			// closeDialogs answers.
			Platform.runLater(() -> press("Send"));
			return null;
		});
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("Invalid format"));
		onFx(() -> {
			Platform.runLater(() -> press("Send Firmware"));
			return null;
		});
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("Please select a file first"));
	}

	@Test
	public void commandHistoryScreen() throws Exception {
		ensureConnected();
		PSCommand cmd = new PSCommandGetBaseChannel(c -> {});
		f.messages.sendMessage(cmd);
		open("Command History", "tableView");
		awaitFx(() -> ((TableView<?>) node("tableView")).getItems().contains(cmd) && cmd.getStatusStr().equals("Success"));
	}

	@Test
	public void appSettingsScreenAndAutoRefresh() throws Exception {
		ensureConnected();
		open("App Settings", "inputRefreshFrequency");
		onFx(() -> {
			((TextField) node("inputRefreshFrequency")).setText("49");
			press("Set");
			return null;
		});
		// 49 is below the allowed range, and a dialog says so.
		assertTrue(closeDialogs(StandInFixture.TIMEOUT).get(0).contains("between 50 and 300000"));
		onFx(() -> {
			((TextField) node("inputRefreshFrequency")).setText("200");
			press("Set");
			assertEquals("200", ((Label) node("labelRefreshFrequency")).getText());
			((ButtonBase) node("checkboxRefreshViews")).fire();
			return null;
		});
		assertEquals(200, RefreshableViewController.getRefreshFrequency());
		// Auto refresh off: the uplinks screen is not reloaded; on again: it is.
		int rows;
		try {
			open("Uplinks", "tableView");
			rows = onFx(() -> ((TableView<?>) node("tableView")).getItems().size());
			f.standIn.handleLine("uplink " + ED + " 01");
			// The screen is given a second to reload. With refresh off its row count must not
			// change.
			Thread.sleep(1000);
			assertEquals(rows, (int) onFx(() -> ((TableView<?>) node("tableView")).getItems().size()));
		} finally {
			RefreshableViewController.setRefreshEnabled(true);
		}
		f.standIn.handleLine("uplink " + ED + " 02");
		int before = rows;
		// With refresh on again, both uplinks sent since the count was taken appear.
		awaitFx(() -> ((TableView<?>) node("tableView")).getItems().size() == before + 2);
	}
}
