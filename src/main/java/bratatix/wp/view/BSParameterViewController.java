/*
 * Shows one BS parameter, chosen by index from DevicesController, and sends get and set commands
 * for it. Both commands are PSCommandParameter objects built from a new BSParameter based on the
 * stored one, with flag 1 for set and 0 for get. The reply arrives in commandandReceivedResponse,
 * which writes the confirmed value back into DevicesController. updateInput then redraws the value
 * label from the stored parameter.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseBSParameter;

public class BSParameterViewController extends BaseViewController implements PSCommandDelegate{

	/**
	 * Position of the shown parameter in DevicesController; it is fixed for the controller's
	 * lifetime.
	 */
	private int parameterIdx;
	@FXML private TextField input;
	@FXML private Label labelName;
	@FXML private Label labelValue;
	@FXML private Label labelMin;
	@FXML private Label labelMax;
	@FXML private Label labelDescription;

	public BSParameterViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, int parameterIdx) {
		super(devicesController, messageController,commandStatusReceiver);
		this.parameterIdx = parameterIdx;
	}

	public void initialize() {
		BSParameter param = devicesController.getBSParameterForIdx(parameterIdx);

		// If no parameter exists at the index, the labels keep their FXML text.
		if (param != null) {
			labelName.setText(param.getName());
			labelMin.setText("Min: " + param.getMinStr());
			labelMax.setText("Max: " + param.getMaxStr());
			labelValue.setText("Value: " + param.getValueString());
			labelDescription.setText(param.getDescription());
		}
	}

	@Override
	public void commandandReceivedResponse(PSCommand cmd) {
		PSCommandResponse response = cmd.getResponse();
		if (response.isSuccess()) {
			setStatusBarCommandSuccess(cmd);
			if (cmd instanceof PSCommandParameter) {
				PSCommandParameter psCommandParameter = (PSCommandParameter) cmd;
				if (psCommandParameter.isSet()) {
					// For a set, the value the command carried is stored only after the device
					// reports success.
					devicesController.setBSParameterValue(parameterIdx, psCommandParameter.getLongValue());
				} else {
					if (psCommandParameter.isGet()) {
						// For a get, the value is stored only when the response is a
						// PSCommandResponseBSParameter.
						if (cmd.getResponse() instanceof PSCommandResponseBSParameter) {
							PSCommandResponseBSParameter resp = (PSCommandResponseBSParameter) cmd.getResponse();
							devicesController.setBSParameterValue(parameterIdx, resp.getValue());
						}
					}
				}
			}
		} else {
			// displayErrorMessage queues the alert on the FX thread, so this handler can run on
			// any thread.
			displayErrorMessage ("Error", cmd.getTypeString() + " failed");
			setStatusBarCommandFailed(cmd);
		}
	}



	public void buttonSetParameterPressed() {
		BSParameter paramToSend;
		PSCommandParameter cmd = null;
		boolean valid = false;

		synchronized (this) {
			paramToSend = new BSParameter(devicesController.getBSParameterForIdx(parameterIdx));
			Long value = null;

			// Text that does not parse as a long, such as "12a" or "", or a value that
			// validateValue rejects, marks the field as an error and sends nothing.
			try {
				value = Long.parseLong(input.getText());
				valid = paramToSend.validateValue(value);
			} catch (Exception e) {
				valid = false;
			}

			// Clears any earlier success style before the error style is set.
			setTextFieldIsSuccessful(input, false);
			setTextFieldHasError(input, !valid);

			if (valid) {
				paramToSend.setValue(value);
				cmd = new PSCommandParameter(this, paramToSend, (byte) 1);
				input.setText("");
			}
		}

		// cmd is still null when validation failed; the send happens outside the lock.
		if (cmd != null) {
			sendCommandAndUpdateStatusBar(cmd);
		}
	}

	public void buttonGetParameterPressed() {
		sendCommandGetParameter(true);
	}

	/**
	 * With sendToUI true the status bar is also updated; with false the command goes straight to
	 * messageController. In both cases the command is returned to the caller.
	 */
	public PSCommandParameter sendCommandGetParameter(boolean sendToUI) {
		BSParameter paramToSend;
		PSCommandParameter cmd = null;
		synchronized (this) {
			paramToSend = new BSParameter(devicesController.getBSParameterForIdx(parameterIdx));
			paramToSend.setValue(null);
			cmd = new PSCommandParameter(this, paramToSend, (byte) 0);
		}

		if (cmd != null) {
			if (sendToUI) {
				sendCommandAndUpdateStatusBar(cmd);
			} else {
				messageController.sendMessage(cmd);
			}
		}

		return cmd;
	}

	/**
	 * Builds the same get command as sendCommandGetParameter, but does not send it and takes no
	 * lock.
	 */
	public PSCommandParameter getCommandGetParameter() {
		BSParameter paramToSend;
		PSCommandParameter cmd = null;

		paramToSend = new BSParameter(devicesController.getBSParameterForIdx(parameterIdx));
		paramToSend.setValue(null);
		cmd = new PSCommandParameter(this, paramToSend, (byte) 0);

		return cmd;
	}


	/**
	 * Uses setLabelText, which queues the change, so callers need not be on the FX thread.
	 */
	public void updateInput() {
		BSParameter param = devicesController.getBSParameterForIdx(parameterIdx);
		if (param != null) {
			setLabelText(labelValue, "Value: " + param.getValueString());
		}
	}

	@Override
	public void doReloadView() {}


}
