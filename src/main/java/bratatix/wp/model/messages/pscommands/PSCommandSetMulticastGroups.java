package bratatix.wp.model.messages.pscommands;

import java.util.HashMap;
import java.util.List;

/**
 * Replaces all multicast groups with the given ones. Payload: count u16, then per group id u16 | devices u16 | uuid 16
 * per device.
 */
public class PSCommandSetMulticastGroups extends PSCommand {

	private HashMap<Short, List<byte[]>> multicastGroups;

	public PSCommandSetMulticastGroups(HashMap<Short, List<byte[]>> multicastGroups, PSCommandDelegate delegate) {
		super(CMD_SET_MULTICAST_GROUPS, delegate);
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
}
