/*
 * A controller for the view of one multicast group. It shows the group id and a list of device
 * UUID labels. The add and remove buttons open a dialog for comma-separated hex UUIDs and send a
 * matching command for this group id. The device model is only changed once a successful response
 * arrives. A failed response shows an error dialog and marks the status bar. The device list is
 * redrawn only when setDevices is called from outside.
 */
package bratatix.wp.view;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandAddDevicesToMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveDevicesFromMulticastGroup;
import bratatix.wp.psconnection.PSConstants;

public class MulticastGroupViewController extends BaseViewController implements PSCommandDelegate{

	/**
	 * The group id is shown as given, but it is reduced to 16 bits when put into a command.
	 */
	private int multicastGroupId;
	@FXML private Label labelGroupId;
	@FXML private Pane devicesPane;
	private Parent rootPane;

	public MulticastGroupViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver, int multicastGroupId) {
		super(devicesController, messageController, commandStatusReceiver);
		this.multicastGroupId = multicastGroupId;
	}


	public void initialize() {
		labelGroupId.setText(Integer.toString(multicastGroupId));
	}

	public int getMulticastGroupId() {
		return multicastGroupId;

	}

	/**
	 * Returns null if any entry is bad, so the caller can show a format error. It returns an empty
	 * list when the dialog is cancelled.
	 */
	private List<byte[]> getDevicesInputDialog(String title){
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(title);
		dialog.setHeaderText("Type devices UUIDs separated by ','");
		List<byte[]> uuids = new LinkedList<byte[]>();
		Optional<String> result = dialog.showAndWait();
		boolean error = false;
		if (result.isPresent()){
			// Splits on commas and trims surrounding spaces, so "A1 , B2" gives "A1" and "B2".
			List<String> items = Arrays.asList(result.get().split("\\s*,\\s*"));
			for (String uuidString : items) {
				try{
					// parseHexBinary throws on odd-length or non-hex text. That case is caught and
					// counted as a format error.
					byte[] uuid = DatatypeConverter.parseHexBinary(uuidString);
					// Each UUID must decode to exactly PSConstants.BYTES_FOR_UUID bytes.
					if(uuid.length == PSConstants.BYTES_FOR_UUID){
						uuids.add(uuid);
					}
					else{
						error = true;
					}
				}
				catch(Exception e){
					error = true;
				}
			}
		}
		if(error){
			uuids = null;
		}
		return uuids;
	}


	/**
	 * Rebuilds the pane from scratch with one label per device, so devices no longer in the set
	 * disappear.
	 */
	public void setDevices(Set<UUEndDevice> devices) {
		devicesPane.getChildren().clear();
		for (UUEndDevice uuEndDevice : devices) {
			Label label = new Label(uuEndDevice.getUUIDString());
			devicesPane.getChildren().add(label);
		}

	}

	@FXML
	public void btnAddDevicesPressed(){
		List<byte[]> uuids = getDevicesInputDialog("Add Devices to Multicast Group");

		if(uuids != null){
			// An empty list, as from a cancelled dialog, sends nothing and shows no error.
			if(uuids.size() > 0){
				HashMap<Short, List<byte[]>> groups = new HashMap<Short, List<byte[]>>();
				// The id is masked to 16 bits and cast to short. For example, 40000 becomes the
				// short -25536, which keeps the same bits.
				groups.put((short) (0xffff & multicastGroupId), uuids);
				PSCommandAddDevicesToMulticastGroup cmd = new PSCommandAddDevicesToMulticastGroup(groups, this);
				sendCommandAndUpdateStatusBar(cmd);
			}
		}
		else{
			displayErrorMessage("Format error", "Devices UUIDs are 32 HEX character long separated by ','");
		}
	}

	@FXML
	public void btnRemoveDevicesPressed(){

		List<byte[]> uuids = getDevicesInputDialog("Remove Devices from Multicast Group");

		if(uuids != null){
			if(uuids.size() > 0){
				HashMap<Short, List<byte[]>> groups = new HashMap<Short, List<byte[]>>();
				groups.put((short) (0xffff & multicastGroupId), uuids);
				PSCommandRemoveDevicesFromMulticastGroup cmd = new PSCommandRemoveDevicesFromMulticastGroup(groups, this);
				sendCommandAndUpdateStatusBar(cmd);
			}
		}
		else{
			displayErrorMessage("Format error", "Devices UUIDs are 32 HEX character long separated by ','");
		}

	}


	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// The model is updated from the groups map stored in the command, and only after the
		// device confirms success.
		if(command.getResponse().isSuccess()){
			setStatusBarCommandSuccess(command);
			if(command instanceof PSCommandAddDevicesToMulticastGroup){
				HashMap<Short, List<byte[]>> groups = ((PSCommandAddDevicesToMulticastGroup) command).getMulticastGroups();
				for(Short groupId : groups.keySet()){
					devicesController.addDevicesToMulticastGroup(groupId, groups.get(groupId));
				}
			}
			else if(command instanceof PSCommandRemoveDevicesFromMulticastGroup){
				HashMap<Short, List<byte[]>> groups = ((PSCommandRemoveDevicesFromMulticastGroup) command).getMulticastGroups();
				for(Short groupId : groups.keySet()){
					devicesController.removeDevicesFromMulticastGrouo(groupId, groups.get(groupId));
				}
			}
		}
		else{
			displayErrorMessage("Error", "The command failed");
			setStatusBarCommandFailed(command);
		}
	}


	public Parent getRootPane() {
		return rootPane;
	}


	public void setRootPane(Parent pane) {
		this.rootPane = pane;

	}


	@Override
	public void doReloadView() {
		
	}





}
