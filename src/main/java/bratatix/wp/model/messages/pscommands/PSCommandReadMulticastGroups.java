package bratatix.wp.model.messages.pscommands;

/**
 * Asks for the multicast groups and their devices. No payload.
 */
public class PSCommandReadMulticastGroups extends PSCommand {

	public PSCommandReadMulticastGroups(PSCommandDelegate delegate) {
		super(CMD_READ_MULTICAST_GROUPS, delegate);
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[0];
	}
}
