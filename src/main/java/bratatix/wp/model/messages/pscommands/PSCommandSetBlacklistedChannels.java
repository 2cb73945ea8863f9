package bratatix.wp.model.messages.pscommands;

/**
 * Replaces the blacklist with the given channels. Payload: count u16 | channel u16 per channel.
 */
public class PSCommandSetBlacklistedChannels extends PSCommand {

	private int[] channels;

	public PSCommandSetBlacklistedChannels(int[] channels, PSCommandDelegate delegate) {
		super(CMD_SET_BLACKLISTED_CHANNELS, delegate);
		this.channels = channels;
	}

	@Override
	protected byte[] getCommandPayload() {
		return channelsToBytes(channels);
	}

	@Override
	public String getContentString() {
		return channelsToString(channels);
	}
}
