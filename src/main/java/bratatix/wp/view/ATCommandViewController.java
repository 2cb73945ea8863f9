/*
 * Sends AT command strings typed by the user and keeps a history of them that the UP and DOWN keys
 * can recall. The send button checks that the text is US-ASCII, puts it at the front of the
 * history, clears the field and sends a PSCommandATCommand. The device's reply comes back through
 * commandandReceivedResponse, which reports success or failure in the status bar. The key filter
 * and the send path share the history list and its cursor.
 */
package bratatix.wp.view;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandATCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;

public class ATCommandViewController extends TestModeViewController implements PSCommandDelegate {

	/**
	 * Cap on stored entries; once it is exceeded, the oldest entry drops off the end.
	 */
	private static final int MAX_HISTORY_DEPTH = 100;
	@FXML private TextField textFieldInput;
	@FXML private Button btnSend;
	/**
	 * The newest command is at index 0, so a higher index means an older command.
	 */
	private List<String> commandsHistory = new LinkedList<String>();
	/**
	 * Cursor into commandsHistory, ranging from -1 to size-1; -1 means no entry is recalled and
	 * the field is shown empty.
	 */
	private int commandsHistoryPos = -1;
	
	public ATCommandViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		// Example with history ["AT+B","AT+A"] and cursor -1: UP shows "AT+B", a second UP shows
		// "AT+A", and a third UP stays there. Two DOWN presses then return the cursor to -1 and
		// empty the field.
		textFieldInput.addEventFilter(KeyEvent.KEY_PRESSED, ke -> {
			boolean isKeyUp = ke.getCode().equals(KeyCode.UP);
			boolean isKeyDown = ke.getCode().equals(KeyCode.DOWN);
			
		    if (isKeyUp || isKeyDown) {
		    	if (isKeyUp) {
			    	if (commandsHistoryPos < commandsHistory.size() - 1) {
			    		commandsHistoryPos++;
			    	}
		    	} else if (isKeyDown) {
		    		if (commandsHistoryPos >= 0) {
		    			commandsHistoryPos--;
		    		}
		    	}
		    	
		    	if (commandsHistoryPos < 0) {
		    		textFieldInput.setText("");
		    	} else {
		    		textFieldInput.setText(commandsHistory.get(commandsHistoryPos));
		    	}
		    	// Moves the caret after the recalled text.
		    	textFieldInput.end();
		    	
		        // Consuming the event stops the text field from also acting on the arrow key.
		        ke.consume();
		    }
		});
	}	
	
	@Override
	public void commandandReceivedResponse(PSCommand cmd) {
		super.commandandReceivedResponse(cmd);
		PSCommandResponse resp = cmd.getResponse();
		if(resp.isSuccess()){
			setStatusBarCommandSuccess(cmd);
		}else{
			appendToTextArea(textArea, "\nCommand Failed");
			setStatusBarCommandFailed(cmd);
		}
	}
	
	/**
	 * True only if every character encodes in US-ASCII; an empty string passes.
	 */
	private boolean validateInput(String input) {
		CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder(); 
		return asciiEncoder.canEncode(input);
	}
	
	@FXML
	public void btnSendPressed() {
		String input = textFieldInput.getText();
		boolean valid = validateInput(input);

		setTextFieldHasError(textFieldInput, !valid);
		if (valid) {
			PSCommandATCommand cmd = new PSCommandATCommand(input, this);
			addCommandToHistory(input);
			// Resets the cursor so the next UP recalls the command just sent.
			commandsHistoryPos = -1;
			cleanInput(textFieldInput);
			sendCommandAndUpdateStatusBar(cmd);
			appendToTextArea(textArea, input + "\n");
		}
	}


	@Override
	public void updateTestModesFailed() {
	}

	private void addCommandToHistory(String input) {
		commandsHistory.add(0, input);
		if (commandsHistory.size() > MAX_HISTORY_DEPTH) {
			commandsHistory.remove(commandsHistory.size() - 1);
		}
	}
	
}
