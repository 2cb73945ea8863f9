/*
 * A controller for the view of one SDR parameter, identified by id. On initialize it fills the
 * name, limits, default, description and current value from devicesController. Set parses the
 * typed text into the model parameter and sends a set command when the text is valid. A successful
 * response stores the value through devicesController and marks the input as successful.
 * updateInput refreshes the text from the model.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandSDRSet;
import bratatix.wp.model.sdr.SDRParameter;

public class SDRParameterViewController extends BaseViewController implements PSCommandDelegate{
	
	private int parameterId;
	@FXML private TextField input;
	@FXML private Label labelName;
	@FXML private Label labelDefault;
	@FXML private Label labelMin;
	@FXML private Label labelMax;
	@FXML private Label labelStep;
	@FXML private Label labelDescription;

	public SDRParameterViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, int parameterId) {
		super(devicesController, messageController, commandStatusReceiver);
		this.parameterId = parameterId;
	}

	/**
	 * If the id is unknown, param is null and the labels keep their FXML defaults.
	 */
	public void initialize(){
		SDRParameter param = devicesController.getSDRParameterForId(parameterId);
		if(param != null){
			labelName.setText(param.getName());
			labelMin.setText(new StringBuilder("Min: ").append(param.getMinStr()).toString());
			labelMax.setText(new StringBuilder("Max: ").append(param.getMaxStr()).toString());
			labelStep.setText(new StringBuilder("Step: ").append(param.getStepStr()).toString());
			labelDefault.setText(new StringBuilder("Default: ").append(param.getDefaultStr()).toString());
			labelDescription.setText(param.getDescription());
			input.setText(param.getValueStr());
		}
	}

	@Override
	public void doReloadView() {
		
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		if(command.getResponse().isSuccess()){
			setStatusBarCommandSuccess(command);
			if(command instanceof PSCommandSDRSet){
				devicesController.setSDRParameterValue(
						((PSCommandSDRSet) command).getSdrParameter().getId(), 
						((PSCommandSDRSet) command).getSdrParameter().getValueStr());
				// The success mark appears only after the device confirms the value.
				setTextFieldIsSuccessful(input, true);
			}
		}
		else{
			displayErrorMessage("Error", new StringBuilder("Set ").append(command.getTypeString()).append(" failed").toString());
			setStatusBarCommandFailed(command);
		}
	}
	
	public void buttonSetParameterPressed(){
		PSCommandSDRSet cmd = null;
		// The parameter lookup, parse and command creation happen under the lock. The send happens
		// outside it, so the lock is not held while the command is sent.
		synchronized (this) {
			SDRParameter param = devicesController.getSDRParameterForId(parameterId);
			// Parsing writes into the model's parameter object before any response arrives.
			boolean valid = param.setValuFromString(input.getText());
			// Clears the previous success mark before each attempt, then marks an error only if
			// parsing failed.
			setTextFieldIsSuccessful(input, false);
			setTextFieldHasError(input, !valid);
			if(valid){
				 cmd = new PSCommandSDRSet(this, param);
			}
		}
		if(cmd != null){
			sendCommandAndUpdateStatusBar(cmd);
		}
	}

	public void updateInput(){
		// Re-reads the current model value, overwriting whatever is typed in the field.
		SDRParameter param = devicesController.getSDRParameterForId(parameterId);
		input.setText(param.getValueStr());
	}
}
