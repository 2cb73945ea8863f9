/*
 * Decodes the blacklist as a count followed by that many unsigned 16-bit channels.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Response to PSCommandReadBlacklistedChannels. Payload: count u16 | channel u16 per channel.
 */
public class PSCommandResponseReadBlacklistedChannels extends PSCommandResponse {

	private int[] channels;

	public PSCommandResponseReadBlacklistedChannels(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		// The count sizes the array; 0 gives an empty array, and a count above the channels
		// present throws BufferUnderflowException.
		channels = new int[buffer.getShort() & 0xFFFF];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = buffer.getShort() & 0xFFFF;
		}
	}

	public int[] getChannels() {
		return channels;
	}
}
