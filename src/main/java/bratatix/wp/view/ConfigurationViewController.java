/*
 * Backs the configuration screen of a protocol stack client and lets the user read and change the
 * base channel, run mode, blacklisted channels, multicast groups and base station parameters. Each
 * button handler builds a PSCommand with this controller as its delegate and sends it through
 * sendCommandAndUpdateStatusBar. Responses come back through commandandReceivedResponse, which
 * stores the results in the shared DevicesController and updates labels or rows. doReloadView
 * later redraws the multicast groups, parameters and run mode from that shared state. Scene graph
 * changes are posted through Platform.runLater, so callbacks on other threads do not touch nodes
 * directly.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.UUBaseStation;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandBlacklistChannels;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandGetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandParameter;
import bratatix.wp.model.messages.pscommands.PSCommandReadBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.PSCommandReadMulticastGroups;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveBlacklistChannel;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.PSCommandSetBaseChannel;
import bratatix.wp.model.messages.pscommands.PSCommandSetBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.PSCommandSetCurrentSettingsAsDefault;
import bratatix.wp.model.messages.pscommands.PSCommandSetMulticastGroups;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetBaseChannel;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadBlacklistedChannels;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadMulticastGroups;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;
import bratatix.wp.psconnection.PSConstants;

/**
 * Sections are hidden according to the user's rights, and commands are built and sent from button
 * handlers. Each command names this controller as its delegate, so its response is handled in
 * commandandReceivedResponse.
 */
public class ConfigurationViewController extends BaseViewController implements
		PSCommandDelegate {

	@FXML private VBox commandsContainer;
	
	@FXML private VBox baseFrequencyContainer;
	@FXML private TextField inputNewFrequencyValue;
	@FXML private Button buttonSetBaseFrequency;
	@FXML private Label labelLastFreqValue;
	@FXML private Label labelBaseFreqMaxVal;
	@FXML private Label labelBaseFreqMinVal;

	@FXML private FlowPane blacklistChannelContainer;
	@FXML private TextField inputNewBlacklistedChannel;
	@FXML private Button buttonBlacklistChannel;
	
	@FXML private VBox multicastContainer;
	@FXML private VBox multicastGroupsContainer;
	@FXML private TextField inputNewMulticastGroup;
	@FXML private Label labelLastRunMode;

	/**
	 * Indexed by the run mode value in updateRunMode: 0 shows STOPPED and 1 shows STARTED. Any
	 * other value shows the placeholder.
	 */
	public static final String[] RUN_MODE_STATUS = {"STOPPED", "STARTED"};
	
	/**
	 * Child view controllers keyed by multicast group id, kept in insertion order. Entries are
	 * only added and removed inside Platform.runLater runnables, so the map changes on the JavaFX
	 * thread.
	 */
	private LinkedHashMap<Integer, MulticastGroupViewController> multicastGroupControllers = new LinkedHashMap<Integer, MulticastGroupViewController>();
	/**
	 * One child controller per base station parameter, in the same order as
	 * devicesController.getBSParameters(). It stays empty when the user may not use
	 * PSCommandParameter.
	 */
	private ArrayList<BSParameterViewController> bsParameterVCs = new ArrayList<BSParameterViewController>();

	@FXML private Pane bsParametersContainer;
	
	public ConfigurationViewController(DevicesController devicesController,
			MessageController messageController,
			CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
	}
	
	public void initialize() {
		// Check which commands should be visible according to user auth level
		if(!UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandSetBaseChannel.class)) {
			commandsContainer.getChildren().remove(baseFrequencyContainer);
		}
		if(!UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandReadBlacklistedChannels.class)) {
			commandsContainer.getChildren().remove(blacklistChannelContainer);
		}
		if(!UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandReadMulticastGroups.class)) {
			commandsContainer.getChildren().remove(multicastContainer);
		}
		if(UserManager.getInstance().getPsAuth().isCommandAvailable(PSCommandParameter.class)) {
		    loadBSParameters();
		}
	}

	/**
	 * Each view gets its parameter's list index i so it can find its parameter later. The
	 * controller is added to bsParameterVCs before its FXML loads. If loading fails, it stays in
	 * the list even though no view was added to bsParametersContainer.
	 */
	private void loadBSParameters() {
        ArrayList<BSParameter> parameters = devicesController.getBSParameters();
        for (int i = 0; i < parameters.size(); i++) {
            BSParameterViewController vc = new BSParameterViewController(devicesController, messageController, commandStatusReceiver, i);
            bsParameterVCs.add(vc);
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource("BSParameterView.fxml"));
            loader.setController(vc);
            try {
                bsParametersContainer.getChildren().add(loader.load());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
    /**
     * Passes false to every parameter controller. What that flag changes is decided inside
     * BSParameterViewController.
     */
    public void sendCommandGetAllParameters() {
        for (BSParameterViewController vc : bsParameterVCs) {
            vc.sendCommandGetParameter(false);
        }
    }
    
    /**
     * Gathers every read command into one list and hands it to messageController in a single call.
     * The order is run mode, base channel, each parameter, blacklist, then multicast groups. Their
     * responses come back one by one through commandandReceivedResponse.
     */
    public void readStatus() {
        List<PSMessage> messages = new LinkedList<PSMessage>();
        messages.add(new PSCommandRunMode(this, (byte) 0, 0));
        messages.add(new PSCommandGetBaseChannel(this));
        for (BSParameterViewController vc : bsParameterVCs) {
            messages.add(vc.getCommandGetParameter());
        }
        messages.add(new PSCommandReadBlacklistedChannels(this));
        messages.add(new PSCommandReadMulticastGroups(this));
        
        messageController.sendMessages(messages);
    }
	
	///// Base Frequency
	@FXML public void btnGetBaseFrequencyPressed(){
	    sendCommandGetBaseChannel();
	}
	
	public void sendCommandGetBaseChannel(){
		PSCommandGetBaseChannel cmd = new PSCommandGetBaseChannel(this);
        sendCommandAndUpdateStatusBar(cmd);
	}
	
	@FXML public void btnSetBaseFrequencyPressed() {
        boolean valid = true;

        // The -1 is kept when parsing fails, for example for the text "abc". That value then goes
        // to the validation below.
        short channel = -1;
        try {
        	channel = Short.parseShort(inputNewFrequencyValue.getText());
        } catch (NumberFormatException e) {
        	valid = false;
        }
        
        // This assignment replaces the parse result. The validity shown on the field comes only
        // from validateBaseChannel applied to channel.
        valid = UUBaseStation.validateBaseChannel(channel);

        setTextFieldHasError(inputNewFrequencyValue, !valid);
        
        if (valid) {
        	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    	    alert.setTitle("Set Base Channel");
    	    alert.setHeaderText("Setting the Base Channel will cause the Base Station to restart. "
    	    		+ "All End Devices connected must also be restarted and set to the new channel."); 
    	    alert.setContentText("Continue?");
    	    Optional<ButtonType> result = alert.showAndWait();
    	    // A closed dialog gives an empty Optional, which counts as cancel just like any non-OK
    	    // button.
    	    if (result.isPresent() && result.get() == ButtonType.OK){	    	
	    	    
	    	    // The input is cleared before sending, so the field is already empty when the
	    	    // response updates labelLastFreqValue.
	    	    cleanInput(inputNewFrequencyValue);
	    	    
	        	PSCommandSetBaseChannel cmd = new PSCommandSetBaseChannel(channel, this);
	            
	            sendCommandAndUpdateStatusBar(cmd);
	        }
        }        
	}
		
	
    ///// Run mode
	@FXML
	public void btnStartPressed(){
		// Start needs confirmation because the dialog states that the stack restarts and this
		// client is disconnected. Stop below is sent without asking.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
	    alert.setTitle("Restart Protocol Stack");
	    alert.setHeaderText("This will cause the Protocol Stack to restart and this application will be disconnected."); 
	    alert.setContentText("Continue?");
	    Optional<ButtonType> result = alert.showAndWait();
	    if (result.isPresent() && result.get() == ButtonType.OK){	
	    	// Start and stop differ only in the last argument: 1 here, 0 in btnStopPressed. The
	    	// (byte) 1 first argument matches neither get request, which use (byte) 0, 0.
	    	sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 1, 1));
		}
    }
	
	@FXML
	public void btnStopPressed(){
        sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 1, 0));
    }
	
	@FXML
	public void getRunModePressed(){
		sendCommandGetRunMode();
	}
	
	public void sendCommandGetRunMode(){
		sendCommandAndUpdateStatusBar(new PSCommandRunMode(this, (byte) 0, 0));
	}
    
	/**
	 * Label changes are posted to the JavaFX application thread, so this can be called from a
	 * response callback on any thread.
	 */
	private void updateLabel(final Label label, final String text){
		Platform.runLater(new Runnable() {			
			@Override
			public void run() {
				label.setText(text);				
			}
		});
	}
	
	/**
	 * A row is built only when devicesController.addBlacklistedChannel returns true. If it returns
	 * false, a channel repeated in a response adds no second row. The remove button's id holds the
	 * channel number, which the click handler parses back as a short. The row id
	 * "channel_container_" plus the channel is what removeBlacklistedChannel looks up.
	 */
	private void addBlacklistedChannel(int[] channels){
		for(final int channel : channels){
			if(devicesController.addBlacklistedChannel(channel)){	
				Button btnRemove = new Button();
				btnRemove.setId(Integer.toString(channel));
				btnRemove.setText("Remove");
				EventHandler<ActionEvent> btnHandler = new EventHandler<ActionEvent>() {
		            @Override
		            public void handle(ActionEvent event) {
		                Object source = event.getSource();
		                if (source instanceof Button) {
		                    Button clickedBtn = (Button) source;
		                    btnRemoveBlacklistedChannelPressed(Short.parseShort(clickedBtn.getId()));		                	
		                }		                
		                // Consuming the event keeps the click from reaching the parent nodes.
		                event.consume();
		            }
		        };
		        btnRemove.setOnAction(btnHandler);
		        
				final HBox channelContainer = new HBox();
				channelContainer.setAlignment(Pos.CENTER_LEFT);
				channelContainer.setSpacing(5);
				channelContainer.setId("channel_container_" + Integer.toString(channel));
		        channelContainer.getChildren().add(new Label("Channel " + Integer.toString(channel)));
		        channelContainer.getChildren().add(btnRemove);
		                
		        Platform.runLater(new Runnable() {			
		            @Override
		            public void run() {
		            	blacklistChannelContainer.getChildren().add(channelContainer);            	
		            }
		        });
			}
		}
	
	}
	
	private void removeBlacklistedChannel(int[] channels){
		for(final int channel : channels){
			devicesController.removeBlacklistedChannel(channel);
			
			// The lookup runs on the calling thread. Only the detach from the container is posted
			// to the JavaFX thread.
			final HBox channelContainer = (HBox) blacklistChannelContainer.lookup("#channel_container_" + Integer.toString(channel));
				
			if(channelContainer != null){
				Platform.runLater(new Runnable() {			
					@Override
					public void run() {
						blacklistChannelContainer.getChildren().remove(channelContainer);
						
					}
				});	
			}
		}
	

	}
	
	/**
	 * Copies the model's channel list into an int array before removing. Every known channel
	 * leaves both the model and the screen, so a fresh read can replace them.
	 */
	private void clearBlacklistedChannels(){
		removeBlacklistedChannel(devicesController.getBlacklistedChannels().stream().mapToInt(i -> i).toArray());
	}
	
	@FXML public void btnReadBlacklistChannelsPressed(){
		sendCommandGetBlacklistedChannels();
		
	}
	
	public void sendCommandGetBlacklistedChannels(){
		sendCommandAndUpdateStatusBar(new PSCommandReadBlacklistedChannels(this));
	}

	@FXML public void btnReadMulticastGroupsPressed(){
		sendCommandReadMulticastGroups();
	}
	
	public void sendCommandReadMulticastGroups() {
		PSCommandReadMulticastGroups cmd = new PSCommandReadMulticastGroups(this);
        sendCommandAndUpdateStatusBar(cmd);
	}
	
	@FXML public void btnAddBlacklistedChannelPressed() {
		boolean valid = true;
		ArrayList<Integer> channels = new ArrayList<Integer>();
		
		try {
			// Accepts a comma-separated list with optional spaces, such as "1500, 2000". A single
			// non-numeric item jumps to the catch, and nothing from the list is sent.
			List<String> items = Arrays.asList(inputNewBlacklistedChannel.getText().split("\\s*,\\s*"));
			for(String item : items){
				short channel = Short.parseShort(item);
				// Both bounds are inclusive. For example "1381" or "9298" marks the field invalid,
				// and no command is sent even when other items are in range.
				if(channel <= 9297 && channel >= 1382)
		        	channels.add((int)channel);
		        else
		        	valid = false;
			}
		} catch (NumberFormatException e) {
			valid = false;
        }
		
        setTextFieldHasError(inputNewBlacklistedChannel, !valid);
       if (valid) {
    	   PSCommandBlacklistChannels cmd = new PSCommandBlacklistChannels(channels.stream().mapToInt(i -> i).toArray(), this);
    	   sendCommandAndUpdateStatusBar(cmd);
        }
	}
	
    /**
     * The dialog lists the channels held in devicesController, not the contents of the text field.
     * After OK, the list is read again and sent as the complete blacklist.
     */
    @FXML public void btnSetBlacklistedChannelsPressed() {
    	Alert alert = new Alert(Alert.AlertType.WARNING);
	    alert.setTitle("Set Blacklisted Channels");
	    alert.setHeaderText("You are about to override the Blacklisted Channels");
	    // A WARNING alert already has an OK button, so adding CANCEL gives the user a choice.
	    alert.getButtonTypes().add(ButtonType.CANCEL);
	    
	    List<Integer> blacklistedChannels = devicesController.getBlacklistedChannels();
	    StringBuilder sb = new StringBuilder();
	    if(blacklistedChannels.size() != 0) {
	    	sb.append("The following channels will be set as blacklisted:\n");
	    	sb.append(blacklistedChannels.stream().map(Object::toString).collect(Collectors.joining(", ")));
	    	sb.append("\nAll other channels will not be blacklisted any longer.");
	    } else {
	    	sb.append("There will be no blacklisted channels after this action");
	    }
	    sb.append("\n\nContinue?");
	    
	    alert.setContentText(sb.toString());
	    Optional<ButtonType> result = alert.showAndWait();
	    if (result.get() == ButtonType.OK){
	    	int[] channels = devicesController.getBlacklistedChannels().stream().mapToInt(i -> i).toArray();
	    	PSCommandSetBlacklistedChannels cmd = new PSCommandSetBlacklistedChannels(channels, this);
	    	sendCommandAndUpdateStatusBar(cmd);
	    }
    }
	
	/**
	 * Called by the per-row remove buttons. It sends a one-element array, and the row disappears
	 * only after a successful response reaches removeBlacklistedChannel.
	 */
	public void btnRemoveBlacklistedChannelPressed(short channel){
		int[] channels = new int[1]; 
		channels[0] = channel;
			
		PSCommandRemoveBlacklistChannel cmd = new PSCommandRemoveBlacklistChannel(channels, this);
        
        sendCommandAndUpdateStatusBar(cmd);		
	}
		
	@Override
	public void commandandReceivedResponse(PSCommand command) {
		if(command.getResponse().isSuccess()){
			setStatusBarCommandSuccess(command);
			
			if (command instanceof PSCommandSetBaseChannel) {
				PSCommandSetBaseChannel bsfreqcommand = (PSCommandSetBaseChannel) command;
				// For a set, the label and model take the channel this client asked for, since the
				// request carries it.
				updateLabel(labelLastFreqValue, Integer.toString(bsfreqcommand.getChannel()));
				devicesController.setBaseFrequency(bsfreqcommand.getChannel());
			}else if(command instanceof PSCommandGetBaseChannel){
				// The base channel is read only when the response has the expected type. Any other
				// response type leaves the label and model unchanged.
				if (command.getResponse() instanceof PSCommandResponseGetBaseChannel) {
					int baseFrequency = ((PSCommandResponseGetBaseChannel) command.getResponse()).getBaseChannel();
					updateLabel(labelLastFreqValue,Integer.toString(baseFrequency));
					devicesController.setBaseFrequency(baseFrequency);
				}
		    }else if (command instanceof PSCommandRemoveBlacklistChannel) {
		    	removeBlacklistedChannel(((PSCommandRemoveBlacklistChannel) command).getChannel());
		    }else if(command instanceof PSCommandBlacklistChannels){
		    	addBlacklistedChannel(((PSCommandBlacklistChannels) command).getChannel());
			}else if(command instanceof PSCommandReadBlacklistedChannels){
				try {
					// A read replaces the whole list: the known channels are cleared first, and
					// the channels reported by the base station are then added. A response of the
					// wrong type fails the cast after the clear and shows the error dialog.
					clearBlacklistedChannels();
					final PSCommandResponseReadBlacklistedChannels response = (PSCommandResponseReadBlacklistedChannels)command.getResponse();
					addBlacklistedChannel(response.getChannels());
				}catch(Exception e){
					e.printStackTrace();
					displayErrorMessage("Command Failed", "Read Blacklisted Channels failed");
				}				
			}else if (command instanceof PSCommandReadMulticastGroups) {				
				try {
					PSCommandResponseReadMulticastGroups resp = (PSCommandResponseReadMulticastGroups)command.getResponse();

					// Only the shared model changes here. The group views follow when doReloadView
					// runs updateMulticastGroups.
					devicesController.setMulticastGroups(resp.getMulticastGroups());
				} catch (Exception e) {
					e.printStackTrace();
					displayErrorMessage("Error", "Error reading command response");
				}						
			}else if (command instanceof PSCommandRunMode) {	
                PSCommandRunMode runModeCmd = (PSCommandRunMode) command;
			    // A successful set records the mode that was requested, while a get records the
			    // mode reported in the response.
			    if (runModeCmd.isSet()) {
			        devicesController.setRunMode(runModeCmd.getMode());
			    }
			    else if (runModeCmd.isGet()) {
	                PSCommandResponseRunMode resp = (PSCommandResponseRunMode)command.getResponse();
	                devicesController.setRunMode(resp.getMode());
			    }
            }
		}else {
			displayErrorMessage("Error", "Error reading command response");
			setStatusBarCommandFailed(command);
		}
	}
	
	/**
	 * The FXML loads on the calling thread, but the map and container change in the posted
	 * runnable. The check there keeps one pane per group even if two additions for the same id
	 * were queued. When the id already exists, the earlier controller receives the devices and the
	 * newly loaded pane is dropped. A null devices argument, as used by
	 * btnAddMulticastGroupPressed, leaves the group's device set untouched.
	 */
	private void addMulticastViewController(final int groupId, final Set<UUEndDevice> devices) {
		MulticastGroupViewController multicastVC = new MulticastGroupViewController(devicesController, messageController, commandStatusReceiver, groupId);		
		FXMLLoader loader = new FXMLLoader(getClass().getResource("MulticastGroupView.fxml"));
		try {
			loader.setController(multicastVC);
			final Parent pane = loader.load();
			multicastVC.setRootPane(pane);
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					if(multicastGroupControllers.get(groupId) == null) {
						multicastGroupsContainer.getChildren().add(pane);
						multicastGroupControllers.put(groupId, multicastVC);
					}
					
					if(devices != null) {
						multicastGroupControllers.get(groupId).setDevices(devices);
					}
				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void removeMulticastViewController(final int groupId) {
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				// Ids come from multicastGroupControllers' keys, but an earlier queued removal may
				// already have taken the entry.
				MulticastGroupViewController removed = multicastGroupControllers.remove(groupId);
				if (removed != null) {
					multicastGroupsContainer.getChildren().remove(removed.getRootPane());
				}
			}
		});
		
	}

	@FXML
	public void btnSetMulticastGroupsPressed() {
		// Group ids are narrowed from Integer to short, and each device set becomes a list of
		// UUIDs.
		HashMap<Short, List<byte[]>> multicastGroups = new HashMap<Short, List<byte[]>>();
		
		HashMap<Integer, Set<UUEndDevice>> devicesByGroup = devicesController.getMulticastGroups();
		for (Integer group : devicesByGroup.keySet()) {
			List<UUEndDevice> listEds = new ArrayList<UUEndDevice>(devicesByGroup.get(group));
			List<byte[]> devices = listEds.stream().map(UUEndDevice::getUuid).collect(Collectors.toList());
			multicastGroups.put(group.shortValue(), devices);
		}
		
		
		StringBuilder sb = new StringBuilder();
	    if(multicastGroups.size() != 0) {
	    	sb.append("The following multicast groups will be set :\n");

	    	// Each group adds one fragment. For example, group 3 with two devices adds "(3 - 2
	    	// devices) ".
	    	for(Short group : multicastGroups.keySet()) {
	    		sb.append("(");
	    		sb.append(group);
	    		sb.append(" - ").append(multicastGroups.get(group).size());
	    		sb.append(" devices) ");
	    	}

	    	sb.append("\nAll other Multicast Groups in the Base Station will be removed.");
	    } else {
	    	sb.append("There will be no Multicast Groups after this action");
	    }
	    sb.append("\n\nContinue?");
	    
	    Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle("Set Multicast Groups");
	    alert.setHeaderText("You are about to override all the Multicast Groups");	
	    alert.getButtonTypes().add(ButtonType.CANCEL);
		alert.setContentText(sb.toString());
	    Optional<ButtonType> result = alert.showAndWait();
	    if (result.get() == ButtonType.OK){
	    	sendCommandAndUpdateStatusBar(new PSCommandSetMulticastGroups(multicastGroups, this));
	    }
	}
	
	/**
	 * Rejects non-numbers, ids outside the PSConstants range and ids that already have a view. Any
	 * exception during parsing or checking counts as an error.
	 */
	@FXML public void btnAddMulticastGroupPressed() {
		int groupId = -1;
		boolean error = false;
		try {
			groupId = Integer.parseInt(inputNewMulticastGroup.getText());
			if(groupId < PSConstants.MULTICAST_GROUP_ID_MIN_VALUE || groupId > PSConstants.MULTICAST_GROUP_ID_MAX_VALUE)
				error = true;
			
			if(multicastGroupControllers.containsKey(groupId)){
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}
		
		if(!error && groupId>=0) {
			// The new group gets an empty view and an empty device list in the model. It exists
			// only locally until btnSetMulticastGroupsPressed sends the full set.
			addMulticastViewController(groupId, null);
			devicesController.addDevicesToMulticastGroup(groupId, new ArrayList<byte[]>());
		}
		
		setTextFieldHasError(inputNewMulticastGroup, error);
	}

    @FXML public void btnSaveCurrentAsDefaultPressed() {
        sendCommandSaveCurrentAsDefault();
    }
    
    public void sendCommandSaveCurrentAsDefault() {
        PSCommandSetCurrentSettingsAsDefault cmd = new PSCommandSetCurrentSettingsAsDefault(this);
        sendCommandAndUpdateStatusBar(cmd);
    }
	
	private void updateMulticastGroups() {
		// Holding the devicesController monitor keeps the group map stable while it is matched
		// against the views. Other code that also synchronizes on devicesController waits
		// meanwhile.
		synchronized (devicesController) {
			HashMap<Integer, Set<UUEndDevice>> multicastGroups = devicesController.getMulticastGroups();
			
			Set<Integer> multicastGroupsIdSet = multicastGroups.keySet();
			
			for(Integer groupId : multicastGroupsIdSet) {
				if(!multicastGroupControllers.containsKey(groupId)) {
					// Additions are posted, so a group added here is not in
					// multicastGroupControllers until the runnable runs. A second reload before
					// then queues another add, which the runnable's null check absorbs.
					addMulticastViewController(groupId, multicastGroups.get(groupId));
				}else {
					
					multicastGroupControllers.get(groupId).setDevices(multicastGroups.get(groupId));
				}
			}
			
			// Removals are posted rather than done in this loop. The map therefore does not change
			// while this thread iterates its key set.
			for(Integer groupId : multicastGroupControllers.keySet()) {
				if(!multicastGroupsIdSet.contains(groupId)){
					removeMulticastViewController(groupId);
				}
			}
		}		
	}
	
    private void updateBsParameters() {
        for (BSParameterViewController bsParameterViewController : bsParameterVCs) {
            bsParameterViewController.updateInput();
        }
    }
    
    /**
     * A null mode or a mode past the array end shows "-----". For example, mode 1 shows "STARTED"
     * and mode 2 shows the placeholder.
     */
    private void updateRunMode() {
        Integer mode = devicesController.getRunMode();
        
        String modeStr = "-----";
        if (mode != null && mode < RUN_MODE_STATUS.length) {
            modeStr = RUN_MODE_STATUS[mode];
        }
        
        setLabelText(labelLastRunMode, modeStr);
    }
	
	@Override
	public void doReloadView() {
		updateMulticastGroups();
		updateBsParameters();
		
		updateRunMode();
	}
	

}
