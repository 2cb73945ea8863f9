package bratatix.wp.view;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import bratatix.wp.controller.BaseStationNameManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUEndDevice;

/**
 * Main window of the base station screens: one menu button per screen, the screen in the centre
 * of rootPane and the status line, which every screen gets as its CommandStatusReceiver.
 */
public abstract class WPMainViewController extends ConnectionManagerViewController implements CommandStatusReceiver {

	/**
	 * Setting (system property) naming the base station names CSV file (columns uuid,name).
	 */
	public static final String BS_NAMES_FILE_PROPERTY = "wp.bsNamesFile";
	public static final String DEFAULT_BS_NAMES_FILE = "base_stations.csv";

	/**
	 * Menu screens are built once, keyed by their FXML name, and shown again on each visit.
	 */
	private final Map<String, RefreshableViewController> screenControllers = new HashMap<>();
	private final Map<String, Parent> screenPanes = new HashMap<>();
	private RefreshableViewController currentController;

	public WPMainViewController(MessageController mc, DevicesController dc) {
		super(mc, dc);
	}

	@Override
	public void initialize() {
		super.initialize();
		BaseStationNameManager.getInstance()
				.loadNamesFromPath(System.getProperty(BS_NAMES_FILE_PROPERTY, DEFAULT_BS_NAMES_FILE));
	}

	/**
	 * Loads the FXML with the controller if pane is null, puts the pane in the centre and calls the
	 * controller's onShow (the screen it replaces stops refreshing). Returns the pane, or null if
	 * the FXML could not be loaded.
	 */
	public Parent setCurrentView(RefreshableViewController controller, Parent pane, URL fxml) {
		if (pane == null) {
			FXMLLoader loader = new FXMLLoader(fxml);
			loader.setController(controller);
			try {
				pane = loader.load();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		if (currentController != null && currentController != controller) {
			currentController.onHide();
		}
		currentController = controller;
		// Screens are opened only while the menu is enabled, so a pane disabled at a disconnect
		// is enabled again.
		pane.setDisable(false);
		rootPane.setCenter(pane);
		controller.onShow();
		return pane;
	}

	private void showScreen(String fxml, Supplier<RefreshableViewController> newController) {
		RefreshableViewController vc = screenControllers.computeIfAbsent(fxml, f -> newController.get());
		Parent pane = setCurrentView(vc, screenPanes.get(fxml), WPMainViewController.class.getResource(fxml));
		screenPanes.put(fxml, pane);
	}

	/**
	 * Opens the screen of one end device (from the devices screen).
	 */
	public void displayEndDeviceView(UUEndDevice uuEndDevice) {
		DeviceViewController vc = new DeviceViewController(devicesController, messageController, this, uuEndDevice);
		setCurrentView(vc, null, WPMainViewController.class.getResource("DeviceView.fxml"));
	}

	@Override
	public void setLastStatus(String status) {
		setLastStatusLabel(status);
	}

	// Menu

	@FXML
	public void btnDevicesPressed() {
		showScreen("DevicesView.fxml", () -> new DevicesViewController(devicesController, messageController, this, this));
	}

	@FXML
	public void btnUplinksPressed() {
		showScreen("UplinksView.fxml", UplinksViewController::new);
	}

	@FXML
	public void btnDownlinksPressed() {
		showScreen("DownlinksView.fxml", () -> new DownlinksViewController(devicesController, messageController, this, false));
	}

	@FXML
	public void btnConfigurationPressed() {
		showScreen("ConfigurationView.fxml", () -> new ConfigurationViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnFPGAPressed() {
		showScreen("FPGAView.fxml", () -> new FPGAViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnSDRPressed() {
		showScreen("SDRView.fxml", () -> new SDRViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnSIBPressed() {
		showScreen("SIBView.fxml", () -> new SIBViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnTestModePressed() {
		showScreen("TestModeView.fxml", () -> new TestModeViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnATCommandsPressed() {
		showScreen("ATCommandView.fxml", () -> new ATCommandViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnCommandHistoryPressed() {
		showScreen("CommandHistoryView.fxml", () -> new CommandHistoryViewController(devicesController, messageController, this));
	}

	@FXML
	public void btnAppSettingsPressed() {
		showScreen("AppSettingsView.fxml", AppSettingsViewController::new);
	}

}
