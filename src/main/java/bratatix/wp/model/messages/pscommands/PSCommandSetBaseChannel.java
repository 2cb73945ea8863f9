/*
 * Sends a new base channel as a 2-byte payload and keeps the channel for its getter.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sets the base channel. Payload: channel u16.
 */
public class PSCommandSetBaseChannel extends PSCommand {

	private int channel;

	public PSCommandSetBaseChannel(int channel, PSCommandDelegate delegate) {
		super(CMD_SET_BASE_CHANNEL, delegate);
		this.channel = channel;
	}

	@Override
	protected byte[] getCommandPayload() {
		// Only the low 16 bits go out, little-endian: channel 300 (0x012C) is sent as 2C 01, and
		// 65536 as 0.
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) channel).array();
	}

	@Override
	public String getContentString() {
		return "Channel: " + channel;
	}

	public int getChannel() {
		return channel;
	}
}
