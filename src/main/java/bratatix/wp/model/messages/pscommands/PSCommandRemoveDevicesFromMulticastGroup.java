package bratatix.wp.model.messages.pscommands;

import java.util.HashMap;
import java.util.List;

/**
 * Removes devices from multicast groups. Payload: count u16, then per group id u16 | devices u16 | uuid 16
 * per device.
 */
public class PSCommandRemoveDevicesFromMulticastGroup extends PSCommand {

	private HashMap<Short, List<byte[]>> multicastGroups;

	public PSCommandRemoveDevicesFromMulticastGroup(HashMap<Short, List<byte[]>> multicastGroups, PSCommandDelegate delegate) {
		super(CMD_REMOVE_DEVICES_FROM_MULTICAST_GROUP, delegate);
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
