package bratatix.wp.model.messages.pscommands;

/**
 * Asks for the blacklisted channels. No payload.
 */
public class PSCommandReadBlacklistedChannels extends PSCommand {

	public PSCommandReadBlacklistedChannels(PSCommandDelegate delegate) {
		super(CMD_READ_BLACKLISTED_CHANNELS, delegate);
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[0];
	}
}
