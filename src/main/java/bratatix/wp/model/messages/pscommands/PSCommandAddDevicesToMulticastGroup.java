package bratatix.wp.model.messages.pscommands;

import java.util.HashMap;
import java.util.List;

/**
 * Adds devices to multicast groups. Payload: count u16, then per group id u16 | devices u16 | uuid 16
 * per device.
 */
public class PSCommandAddDevicesToMulticastGroup extends PSCommand {

	private HashMap<Short, List<byte[]>> multicastGroups;

	public PSCommandAddDevicesToMulticastGroup(HashMap<Short, List<byte[]>> multicastGroups, PSCommandDelegate delegate) {
		super(CMD_ADD_DEVICES_TO_MULTICAST_GROUP, delegate);
		this.multicastGroups = multicastGroups;
	}

	@Override
	protected byte[] getCommandPayload() {
		return multicastGroupsToBytes(multicastGroups);
	}

	@Override
	public String getContentString() {
		return multicastGroupsToString(multicastGroups);
	}

	public HashMap<Short, List<byte[]>> getMulticastGroups() {
		return multicastGroups;
	}
}
