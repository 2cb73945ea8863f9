/*
 * Shows one end device's counters, last uplink and downlink times, status and current schedule
 * transfer setting, and lets the user read or change that setting. A radio group carries the flag
 * as Byte user data, 1 for set and 0 for release, and choosing set enables the interval and window
 * inputs. The button handlers build get or set commands and send them through the base class with
 * this object as delegate. Replies arrive in commandandReceivedResponse, which on success writes
 * the schedule into devicesController and on failure shows an error. doReloadView redraws the
 * labels from the device object.
 */
package bratatix.wp.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.ScheduleTransferConfig;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandGetScheduleTransfer;
import bratatix.wp.model.messages.pscommands.PSCommandSetScheduleTransfer;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetScheduleTransfer;

public class DeviceViewController extends BaseViewController implements PSCommandDelegate {

    /**
     * The device this view shows, fixed at construction and used for every command and label.
     */
    private UUEndDevice uuEndDevice;
    private @FXML TextField labelTitle;
    private @FXML Label labelUplinksCounter;
    private @FXML Label labelDownlinksCounter;
    private @FXML Label labelLastUplink;
    private @FXML Label labelLastDownlink;
    private @FXML Label labelStatus;
    private @FXML Parent containerInputsIntervalWindow;
    private @FXML TextField inputInterval;
    private @FXML TextField inputWindow;
    private @FXML RadioButton radioSet;
    private @FXML RadioButton radioRelease;
    private @FXML Label labelScheduleTransferFlag;
    private @FXML Parent containerScheduleTWindowInterval;
    private @FXML Label labelCurrentSTInterval;
    private @FXML Label labelCurrentSTWindow;
    private @FXML Button btnGetScheduleTransfer;

    /**
     * Built in code, not injected, so the two radio buttons are exclusive only after initialize.
     */
    private ToggleGroup radioGroup;

    public DeviceViewController(DevicesController devicesController, MessageController messageController,
            CommandStatusReceiver commandStatusReceiver, UUEndDevice uuEndDevice) {
        super(devicesController, messageController, commandStatusReceiver);
        this.uuEndDevice = uuEndDevice;
    }

    public void initialize() {

        labelTitle.setText("End Device " + uuEndDevice.getUUIDString());

        radioGroup = new ToggleGroup();
        // The (byte) cast autoboxes to Byte; the (Byte) casts in the listener and in
        // btnSetScheduleTransferPressed depend on this type, and any other type would throw
        // ClassCastException there.
        radioSet.setUserData((byte) 1);
        radioSet.setToggleGroup(radioGroup);
        radioRelease.setUserData((byte) 0);
        radioRelease.setToggleGroup(radioGroup);

        // Setup listener for change of selection on radio buttons
        radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                // Null while nothing is selected, as at start, so the inputs keep their initial
                // enabled state until the first choice.
                if (radioGroup.getSelectedToggle() != null) {
                    Byte i_flag = (Byte) radioGroup.getSelectedToggle().getUserData();

                    // If the operation is set schedule transfer, inputs for
                    // interval and window must be enabled
                    boolean disableInputs = true;
                    // Release, or missing user data, leaves the inputs disabled.
                    if (i_flag != null) {
                        if (i_flag.byteValue() == 1) {
                            disableInputs = false;
                        }
                    }
                    // Disable/Enable inputs for interval and window
                    containerInputsIntervalWindow.setDisable(disableInputs);
                }
            }
        });

        reloadView();
    }

    /**
     * Missing dates are shown as "-" instead of failing on null.
     */
    protected void setConnectionLabels() {

        labelUplinksCounter.setText(Long.toString(uuEndDevice.getUplinksCounter()));

        String lastUplinkStr = (uuEndDevice.getLastUplinkDate() != null) ? uuEndDevice.getLastUplinkDate().toString()
                : "-";
        labelLastUplink.setText(lastUplinkStr);

        labelDownlinksCounter.setText(Long.toString(uuEndDevice.getDownlinksCounter()));

        String lastDownlinkStr = (uuEndDevice.getLastDownlinkDate() != null)
                ? uuEndDevice.getLastDownlinkDate().toString() : "-";
        labelLastDownlink.setText(lastDownlinkStr);

        labelStatus.setText(uuEndDevice.getStatusString());
    }

    /**
     * Flag 0 shows "Release" with the interval and window hidden, any other flag shows "Set" with
     * its values, and a null config shows "---"; the value labels are only written on the Set
     * branch.
     */
    protected void setScheduleTransferUI() {
        ScheduleTransferConfig stConf = uuEndDevice.getScheduleTransferConfig();
        boolean displayWindowInterval = false;
        String stFlag = "";

        if (stConf != null) {
            if (stConf.getFlag() == 0) {
                stFlag = "Release";
                displayWindowInterval = false;
            } else {
                stFlag = "Set";
                displayWindowInterval = true;
                labelCurrentSTInterval.setText(Integer.toString(stConf.getInterval()));
                labelCurrentSTWindow.setText(Integer.toString(stConf.getWindow()));
            }
        } else {
            stFlag = "---";
            displayWindowInterval = false;
        }

        containerScheduleTWindowInterval.setVisible(displayWindowInterval);
        labelScheduleTransferFlag.setText(stFlag);
    }

    // GUI actions //////////////////////

    @FXML
    public void btnGetScheduleTransferPressed() {
        // Sending only queues the request; the device's schedule changes when the reply reaches
        // commandandReceivedResponse.
        PSCommandGetScheduleTransfer cmd = new PSCommandGetScheduleTransfer(this, uuEndDevice.getUuid());
        sendCommandAndUpdateStatusBar(cmd);
    }

    @FXML
    public void btnSetScheduleTransferPressed() {
        // Without a selected flag nothing is sent.
        Toggle selectedToggle = radioGroup.getSelectedToggle();
        Byte flag = selectedToggle != null ? (Byte) selectedToggle.getUserData() : null;
        if (flag != null) {
            PSCommand cmd = null;
            if (flag.byteValue() == 0) {
                // Release sends zero for both interval and window.
                cmd = new PSCommandSetScheduleTransfer(this, uuEndDevice.getUuid(), flag, 0, 0);
            } else if (flag.byteValue() == 1) {
                // The interval must lie in its configured range, and the window's upper bound is
                // the interval just entered, e.g. interval 60 allows windows from MIN_WINDOW to
                // 60; a null return at either step stops the chain.
                Integer interval = validateAndGetIntegerTextFieldMinMax(inputInterval, ScheduleTransferConfig.MIN_INTERVAL, ScheduleTransferConfig.MAX_INTERVAL);
                Integer window = null;
                if (interval != null) {
                    window = validateAndGetIntegerTextFieldMinMax(inputWindow, ScheduleTransferConfig.MIN_WINDOW, interval);

                    if (window != null) {
                        // A further cross-check of the pair; when it fails, both fields are marked
                        // and nothing is sent.
                        boolean valid = ScheduleTransferConfig.validateIntervalVsWindow(interval, window);
                        if (valid) {
                            cmd = new PSCommandSetScheduleTransfer(this, uuEndDevice.getUuid(), flag, interval,
                                    window);
                        } else {
                            setTextFieldHasError(inputInterval, true);
                            setTextFieldHasError(inputWindow, true);
                        }
                    }
                }
            }
            // The inputs are cleared only after a send, so rejected values stay for correction.
            if (cmd != null) {
                sendCommandAndUpdateStatusBar(cmd);
                inputInterval.setText("");
                inputWindow.setText("");
            }
        }
    }

    /**
     * The argument order differs between the calls: setScheduleTransferForDevice takes window
     * before interval.
     */
    @Override
    public void commandandReceivedResponse(PSCommand command) {
        if (command.getResponse().isSuccess()) {

            if (command instanceof PSCommandSetScheduleTransfer) {

                PSCommandSetScheduleTransfer cmd = (PSCommandSetScheduleTransfer) command;
                // For a set, the stored values are the ones the command sent, not values read back
                // from the device.
                devicesController.setScheduleTransferForDevice(cmd.getDeviceUuid(), cmd.getFlag(), cmd.getWindow(),
                        cmd.getInterval());

            } else if (command instanceof PSCommandGetScheduleTransfer) {
                // A get reply of any other response type is ignored even when it reports success.
                if (command.getResponse() instanceof PSCommandResponseGetScheduleTransfer) {

                    PSCommandResponseGetScheduleTransfer cmdResp = (PSCommandResponseGetScheduleTransfer) command
                            .getResponse();
                    devicesController.setScheduleTransferForDevice(cmdResp.getDeviceUuid(), cmdResp.getFlag(),
                            cmdResp.getWindow(), cmdResp.getInterval());
                }
            }

        } else {
            // The failure path also reports to the status bar through the base class.
            displayErrorMessage("Error", "The command failed");
            this.setStatusBarCommandFailed(command);
        }
    }

    /**
     * Only rereads the device object; it sends no command.
     */
    @Override
    public void doReloadView() {
        setConnectionLabels();
        setScheduleTransferUI();
    }

}
