/*
 * Gives view controllers shared access to the devices controller, the message controller and a
 * status receiver, plus helpers they all use. Sending goes through sendCommandAndUpdateStatusBar,
 * and the success and failure helpers report the later outcome to the same receiver. The label,
 * text-field, text-area and alert helpers queue their change with Platform.runLater, so background
 * threads can call them. The pseudo-class helpers change a field's style at once.
 */
package bratatix.wp.view;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;

public abstract class BaseViewController extends RefreshableViewController {

	protected DevicesController devicesController;
	protected MessageController messageController;
	protected CommandStatusReceiver commandStatusReceiver;

	public BaseViewController(DevicesController devicesController, MessageController messageController,CommandStatusReceiver commandStatusReceiver) {
		this.devicesController = devicesController;
		this.messageController = messageController;
		this.commandStatusReceiver = commandStatusReceiver;
	}

	/**
	 * Turns the "error" CSS pseudo-class on or off, which stylesheets match as :error.
	 */
	protected void setTextFieldHasError(final TextField textField, final boolean hasError) {
		PseudoClass errorClass = PseudoClass.getPseudoClass("error");
		textField.pseudoClassStateChanged(errorClass, hasError);
	}

	protected void setTextFieldIsSuccessful(final TextField textField, final boolean successful) {
		PseudoClass successClass = PseudoClass.getPseudoClass("success");
		textField.pseudoClassStateChanged(successClass, successful);
	}

	/**
	 * The status reads "Sent" as soon as the command is handed off; the result is reported later
	 * by the success or failure helpers.
	 */
	protected void sendCommandAndUpdateStatusBar(PSCommand cmd) {
		messageController.sendMessage(cmd);
		commandStatusReceiver.setLastStatus("Sent command "+cmd.getTypeString());
	}
	
	protected void setStatusBarCommandFailed(PSCommand cmd){
		commandStatusReceiver.setLastStatus("Command "+cmd.getTypeString() + " failed");
	}
	
	protected void setStatusBarCommandSuccess(PSCommand cmd){
		commandStatusReceiver.setLastStatus("Command executed succesfully: "+cmd.getTypeString()+"; "+cmd.getContentString());
	}
	
	protected void displayErrorMessage(final String title, final String error) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle(title);
				alert.setContentText(error);

				alert.showAndWait();
			}
		});
	}
	
	/**
	 * Returns the parsed value when it lies between min and max inclusive, otherwise null; the
	 * field's error style is set in both cases. Example with 50 and 300000: "49" gives null, "50"
	 * gives 50 and "abc" gives null.
	 */
	protected Integer validateAndGetIntegerTextFieldMinMax(TextField textField, int min, int max) {
		boolean error = false;
		int value = -1;
		
		try {
			value = Integer.parseInt(textField.getText());
			if (value < min || value > max) {
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}
		
		setTextFieldHasError(textField, error);
		if (!error) {
			return new Integer(value);
		} else
			return null;
	}
	
	/**
	 * Accepts only a value equal to one of the entries in values. Example with {1,2,4}: "2"
	 * returns 2 and "3" returns null. An empty array never matches, so the result is then always
	 * null.
	 */
	protected Integer validateAndGetIntegerTextFieldSetValues(TextField textField, Integer[] values) {
		boolean error = false;
		int value = -1;
		boolean match = false;
		
		try {
			value = Integer.parseInt(textField.getText());
			
			for (int i = 0; i < values.length && !match; i++) {
				if (value == values[i]) {
					match = true;
				}
			}
		} catch (Exception e) {
			error = true;
		}
		
		setTextFieldHasError(textField, error || !match);
		if (!error && match) {
			return new Integer(value);
		} else
			return null;
	}
	
	
	/**
	 * The field is emptied only when the FX thread runs the queued task, not when this call
	 * returns.
	 */
	protected void cleanInput(final TextField input) {
		cleanInput (input,"");
	}
	
	protected void cleanInput(final TextField input,final String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				input.setText(text);
			}
		});
	}
	
	protected void setLabelText(final Label label, final String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				label.setText(text);
			}
		});
	}
	
	protected void appendToTextArea(final TextArea textArea, final String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				textArea.appendText(text);
			}
		});
	}


}
