package bratatix.wp.model.messages.pscommands;

/**
 * Adds channels to the blacklist. Payload: count u16 | channel u16 per channel.
 */
public class PSCommandBlacklistChannels extends PSCommand {

	private int[] channels;

	public PSCommandBlacklistChannels(int[] channels, PSCommandDelegate delegate) {
		super(CMD_BLACKLIST_CHANNELS, delegate);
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

	public int[] getChannel() {
		return channels;
	}
}
