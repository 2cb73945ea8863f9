package bratatix.wp.model.messages.pscommands;

/**
 * Removes channels from the blacklist. Payload: count u16 | channel u16 per channel.
 */
public class PSCommandRemoveBlacklistChannel extends PSCommand {

	private int[] channels;

	public PSCommandRemoveBlacklistChannel(int[] channels, PSCommandDelegate delegate) {
		super(CMD_REMOVE_BLACKLIST_CHANNEL, delegate);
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
