/*
 * Base for screens that pick an end device, send data to it and wait for the device to acknowledge
 * each downlink. setUpView fills the combo box with device UUID strings. btnSendPressed parses the
 * chosen hex id, blocks the UI, calls the subclass's doSendDataToTarget and passes the outcome to
 * progressFinished. On success a background thread polls the ack status of the downlinks recorded
 * by the TagWriteController, updates the progress bar, and finally unblocks the UI and sets a
 * status message.
 */
package bratatix.wp.view;

import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import javax.xml.bind.DatatypeConverter;

import bratatix.signage.controller.TagWriteController;
import bratatix.utils.communication.ProgressDelegate;
import bratatix.utils.view.ValidationView;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.util.ApplicationLogger;

public abstract class SelectEndDeviceAndSendViewController 
			extends ViewControllerWithNavController 
			implements ProgressDelegate {
	protected MessageController messageController;
	protected DevicesController devicesController;
	protected TagWriteController tagWriteController;
	
	/**
	 * Milliseconds (120 seconds) allowed between successive acknowledgements. The clock restarts
	 * whenever a poll sees at least one new ack, so the total wait can be longer.
	 */
	private static final long TIMEOUT_BETWEEN_DOWNLINKS = 120000;
	
	@FXML protected ComboBox<String> comboEUUID;
	@FXML protected CheckBox checkboxAllDevices;
	@FXML protected CheckBox checkboxListDevices;
	@FXML protected ProgressBar progressBar;
	@FXML protected Label labelStatus;
	@FXML protected CheckBox checkboxRefreshTag;
	
	public SelectEndDeviceAndSendViewController(
			NavigationController navController,
			MessageController mc,
			DevicesController dc
			) {
		super(navController);
		this.messageController = mc;
		this.devicesController = dc;
		this.tagWriteController = new TagWriteController(this, this.messageController);
	}
	
	public void initialize() {
		setUpView();
	}
	
	public void setUpView() {
		Collection<?> collection = null;
		boolean isMulticast = false;
		if(isMulticast) {
			collection = devicesController.getMulticastGroups().keySet();
		} else {
			collection = DevicesStorage.getInstance().getDevices();
		}
		// Refills the combo only when its item count differs from the collection size, so a
		// changed device list of the same size is not picked up.
		if(comboEUUID.getItems().size() != collection.size()) {
			setupIdInput(isMulticast);
		}
	}

	private void setupIdInput(boolean isMulticast) {
		// The combo is refilled later on the JavaFX application thread, after this method has
		// returned.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				comboEUUID.getItems().clear();
				if (isMulticast) {
					comboEUUID.getItems().addAll(
							devicesController.getMulticastGroups().keySet().stream()
							.map(s -> s.toString())
							.collect(Collectors.toList()));
				} else {
					Collection<UUEndDevice> devices = DevicesStorage.getInstance().getDevices();
					comboEUUID.getItems().addAll(
								devices.stream()
								.map(d -> d.getUUIDString())
								.collect(Collectors.toList()));
				}
			}
		});

	}

	public void btnSendPressed() {
		byte[] target = null;
		progressBar.setProgress(0);
		ValidationView.updateLabelTextUIThread(labelStatus, "");
		try {
			// A value that is not valid hex, such as the odd-length "ABC", throws here. The error
			// dialog is then shown and target stays null, so nothing is sent.
			target = DatatypeConverter.parseHexBinary(comboEUUID.getValue());
		} catch (Exception e) {
			ValidationView.displayErrorMessage("Select End Device", "Please select End Device");
		}
		if(target != null) {
			try {
				ValidationView.updateLabelTextUIThread(labelStatus, "Sending data...");
				// The UI stays blocked until progressFinished reports an error or
				// finishedProcessDownlinks unblocks it.
				this.getNavController().blockUI(true);
				// Acks are awaited only after the send call returns true without throwing.
				progressFinished(doSendDataToTarget(target) ? null : new Exception("Sending failed"));
			} catch (Exception e) {
				e.printStackTrace();
				progressFinished(e);
			}
		}
	}

	protected abstract boolean doSendDataToTarget(byte[] target);

	@Override
	public void updateProgress(int progress, int total) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The cast to double avoids integer division: 3 of 4 gives 0.75 rather than 0.
				progressBar.setProgress(((double)progress) / total);
			}
		});
		
	}

	@Override
	public void progressFinished(Exception error) {
		if(error != null) {
			ValidationView.updateLabelTextUIThread(labelStatus, "Error creating templates payload");
			this.getNavController().blockUI(false);
			ApplicationLogger.debug("Error creating templates payload: " + error.getMessage());

		} else {
			ValidationView.updateLabelTextUIThread(labelStatus, "Waiting for Tag");
			// The list holds the downlinks the tag write controller sent during
			// doSendDataToTarget. Polling runs on its own thread because processDownlinks sleeps
			// in a loop.
			List<PSDownlink> downlinks = tagWriteController.getDowlinksSent();
			ApplicationLogger.debug("Send " + downlinks.size() + " downlinks. Waiting for downlink responses.");
			Thread processDL = new Thread(new Runnable() {
				@Override
				public void run() {
					processDownlinks(downlinks);
				}
			});
			processDL.start();
		}
	
	}

	private void processDownlinks(List<PSDownlink> downlinks) {
		LinkedList<PSDownlink> dlPendingAcks = new LinkedList<>(downlinks);		
		int totalDls = dlPendingAcks.size();
		LinkedList<PSDownlink> ackErrors = new LinkedList<>();
		long lastDLACKTime = Calendar.getInstance().getTimeInMillis();
		
		boolean ackWithError = false;
		
		// poll until all downlinks are acknowledged, an ack reports an error,
		// or no new ack arrives within the timeout
		while(dlPendingAcks.size() > 0 
				&& Calendar.getInstance().getTimeInMillis() - lastDLACKTime < TIMEOUT_BETWEEN_DOWNLINKS 
				&& !ackWithError) {
			boolean receivedAtLeastOne = false;
			LinkedList<PSDownlink> newPendingAcks = new LinkedList<>();
			// Each pass splits the pending downlinks. Those with a non-null ack status are done,
			// and a non-zero status marks an error that ends the loop after this pass. The rest
			// carry into the next list.
			for (PSDownlink dl : dlPendingAcks) {
				Integer dlAck = dl.getAckStatus();
				if(dlAck != null) {
					receivedAtLeastOne = true;
					if(dlAck != 0) {	
						ApplicationLogger.debug("ERROR: Received downlink response with error code: " + dlAck);
						ackErrors.add(dl);
						ackWithError = true;
					}
				} else {
					newPendingAcks.add(dl);
				}
			}
			// The pending list is swapped only when something arrived. For example, with 4
			// downlinks and 3 acked so far, progress becomes 3 of 4.
			if(receivedAtLeastOne) {
				lastDLACKTime = Calendar.getInstance().getTimeInMillis();
				dlPendingAcks = newPendingAcks;
				updateProgress(totalDls - dlPendingAcks.size(), totalDls);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// An error ack takes precedence over a timeout. An empty starting list skips the loop and
		// reports success.
		if (ackWithError) {
			finishedProcessDownlinks(false, "Transmission failed");
		} else if(dlPendingAcks.size() > 0) {
			finishedProcessDownlinks(false, "Timeout. No response was received.");
		} else {
			finishedProcessDownlinks(true, "Tag Updated");
		}

	}
	
	private void finishedProcessDownlinks(boolean success, String message) {
		this.getNavController().blockUI(false);
		ApplicationLogger.debug("Finshed processing downlinks");
		String statusText;
		if (success) {
			statusText = "Done";	
		} else {
			statusText = "Error: " + message;
		}
		ValidationView.updateLabelTextUIThread(labelStatus, statusText);
		if(!success) {
			ValidationView.displayErrorMessage("Error", message);
			updateProgress(0, 1);
		}
	}
	
	@Override
	public void doReloadView() {
		
	}

	/**
	 * Ticking one checkbox clears the other, but both may be left unticked.
	 */
	@FXML
	public void checkboxAllDevicesChanged() {
		if(checkboxAllDevices.isSelected()) {
			checkboxListDevices.setSelected(false);
		}
	}

	@FXML
	public void checkboxListDevicesChanged() {
		if(checkboxListDevices.isSelected()) {
			checkboxAllDevices.setSelected(false);
		}
	}

}
