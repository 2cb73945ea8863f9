/*
 * Runs a terminal-style test screen that shows protocol stack log messages, lets the user pick and
 * start a test mode, start or stop the stack, and edit BS parameters of category "UT". It listens
 * to the TestModesManager singleton for the list of test modes and, as a PSCommandDelegate,
 * receives the responses to the run-mode commands it sends. doReloadView appends only logs newer
 * than the last one shown and refreshes every parameter view.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.TestModesManager;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.messages.PSLogMessage;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;
import bratatix.wp.model.testmode.TestModesListener;
import bratatix.wp.model.testmode.UUTestMode;

public class TestModeViewController extends BaseViewController implements PSCommandDelegate, TestModesListener {

    @FXML
	protected TextArea textArea;
	@FXML
	protected Pane testModeBtnsContainer;
	
	/**
	 * Timestamp of the newest log already appended; while it is null the next reload appends every
	 * stored log.
	 */
	private Date lastTimestamp = null;
	private List<UUTestMode> testModes;
	/**
	 * Created on the FX thread by setUpTestModesUI; it stays null until the list is built and is
	 * set back to null when no test modes exist.
	 */
	private ChoiceBox<UUTestMode> choiceboxTestMode;
	private ArrayList<BSParameterViewController> bsParameterVCs = new ArrayList<>();
	@FXML 
	private Pane bsParametersContainer;
	
	public TestModeViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}

    /**
     * The listener is registered before the list is read, so a refresh started here reports back
     * through updateTestModes or updateTestModesFailed. An empty list triggers a refresh, and a
     * cached one builds the controls at once. Parameter views are only built when the user's auth
     * allows PSCommandParameter.
     */
    public void initialize() {
        TestModesManager testModesManager = TestModesManager.getInstance(); 
    	testModesManager.addListener(this);
    	testModes = testModesManager.getTestModes();
    	if (testModes.isEmpty()) {
    		// The manager is given the message controller before refreshTestModes is called.
    		testModesManager.setMessageController(messageController);
    		testModesManager.refreshTestModes();
    	} else {
    		setUpTestModesUI();
    	}
    	if (UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandParameter.class)) {
    		loadBSParameters();
    	}
    }
    
    /**
     * Walks the full parameter list and keeps only category "UT". Each view gets the index into
     * the full list, not its position among the kept ones, so parameters at 2 and 5 get views for
     * 2 and 5.
     */
    private void loadBSParameters() {
    	ArrayList<BSParameter> parameters = devicesController.getBSParameters();
    	BSParameterViewController vc;
    	
    	for (int i = 0; i < parameters.size(); i++) {
    		if (parameters.get(i).getCategory().compareTo("UT") == 0) {
				vc = new BSParameterViewController(devicesController, messageController, commandStatusReceiver, i);
				bsParameterVCs.add(vc);
				FXMLLoader loader = new FXMLLoader(getClass().getResource("BSParameterView.fxml"));
		        // The controller is set before load so the FXML binds to this parameter's view
		        // controller.
		        loader.setController(vc);
				try {
					bsParametersContainer.getChildren().add(loader.load());
				} catch (IOException e) {
					e.printStackTrace();
				}
			
    		}
		}
    	
    }
    
    /**
     * Sends a run-mode command for the selected mode, with this object as delegate, so the
     * response comes back to commandandReceivedResponse.
     */
    public void btnStartTestModePressed() {
    	UUTestMode testMode = choiceboxTestMode.getValue();
    	if (testMode != null) {
        	sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, testMode.getRunMode()));
    	} else {
    		displayErrorMessage("Select Test Mode", "Please select a Test Mode from the list.");
    	}
    }
    
    @FXML public void btnStartPressed() {
    	// Confirm Action
    	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    	alert.setTitle("Restart Protocol Stack");
    	alert.setHeaderText("This will cause the Protocol Stack to restart and this application will be disconnected.");
    	alert.setContentText("Continue?");
    	Optional<ButtonType> result = alert.showAndWait();
    	// Only the OK button goes on; Cancel or closing the dialog leaves the result empty or not
    	// OK, and nothing is sent.
    	if (result.isPresent() && result.get() == ButtonType.OK){	
    		sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, 1));
    	}
    }
    
    @FXML public void btnStopPressed() {
    	sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte)1, 0));
    }

    
	/**
	 * On success the status bar is updated and, for a run-mode response, the run mode text is
	 * echoed as "> text" unless it is empty. On failure "Command Failed" is appended on a new line
	 * and the status bar shows the failure.
	 */
	@Override
	public void commandandReceivedResponse(PSCommand command) {
		PSCommandResponse resp = command.getResponse();
		if (resp.isSuccess()) {
			setStatusBarCommandSuccess(command);
			if (command instanceof PSCommandRunMode && resp instanceof PSCommandResponseRunMode) {
				String runModeStr = ((PSCommandRunMode) command).getRunModeStr();
				if (runModeStr.compareTo("") != 0) {
					appendToTextArea(textArea, "> " + runModeStr + "\n");
				}
			}
		} else {
			appendToTextArea(textArea,"\nCommand Failed");
			setStatusBarCommandFailed(command);
		}
	}
	
	private void setUpTestModesUI() {
		// The scene graph may only be changed on the FX thread, so the rebuild is posted there and
		// can be started from any thread, such as a manager callback.
		Platform.runLater(new Runnable() {
			public void run() {
				testModeBtnsContainer.getChildren().clear();
				if (testModes.isEmpty()) {
					Label label = new Label();
					label.setText("No Test Modes available");
					testModeBtnsContainer.getChildren().add(label);
					choiceboxTestMode = null;
				} else {
					choiceboxTestMode = new ChoiceBox<UUTestMode>();
					choiceboxTestMode.getItems().addAll(testModes);
					// The first mode is preselected, so Start Test has a value without the user
					// choosing one.
					choiceboxTestMode.getSelectionModel().select(0);
					// Button that starts the selected test mode
					Button testModeBtn = new Button();
					testModeBtn.setOnAction( e -> btnStartTestModePressed() );
					testModeBtn.setText("Start Test");
					testModeBtnsContainer.getChildren().addAll(choiceboxTestMode, testModeBtn);
				}
			}
		});		
	}

	@Override
	public void updateTestModes() {
		// The list is re-read from the singleton, so this view always shows the manager's current
		// list.
		this.testModes = TestModesManager.getInstance().getTestModes();
		setUpTestModesUI();
	}

	@Override
	public void updateTestModesFailed() {
		displayErrorMessage("Error", "Failed to get the list of available Test Modes");
	}

	@Override
	public void doReloadView() {
		//
		// Update textArea showing only new logs
		//
		PSMessageStorage ms = PSMessageStorage.getInstance();
		List<PSLogMessage> logs = ms.getLogs();
		int logsSize = logs.size();
		if (logsSize > 0) {
			List<PSLogMessage> subList = null;
			// Only logs strictly later than the last one shown pass, so a new log with the same
			// timestamp as the last shown one is skipped.
			if (lastTimestamp != null) {
				subList = logs
						.stream()
						.filter(elem -> elem.getTimestamp().compareTo(lastTimestamp) > 0)
						.collect(Collectors.toList());
			} else {
				subList = logs;
			}
			for (PSLogMessage log : subList) {
				appendToTextArea(textArea, log.getMessage() + "\n");
			}
			if (subList.size() > 0) {
				// The last element's timestamp is stored, so spotting new logs relies on the
				// storage keeping them in time order.
				lastTimestamp = subList.get(subList.size() - 1).getTimestamp();
			}
		}
		//
		// Update BSParameters
		//
		for (BSParameterViewController bsParameterViewController : bsParameterVCs) {
			// Each parameter view refreshes its own input on every reload.
			bsParameterViewController.updateInput();
		} 
	}

	/**
	 * lastTimestamp is kept, so logs that were cleared are not appended again on the next reload.
	 */
	public void btnClearTerminalPressed() {
		textArea.clear();
	}
}
