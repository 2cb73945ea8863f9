/*
 * Reads the base channel from the response payload.
 */
package bratatix.wp.model.messages.pscommands.responses;

/**
 * Response to PSCommandGetBaseChannel. Payload: channel u16.
 */
public class PSCommandResponseGetBaseChannel extends PSCommandResponse {

	private int baseChannel;

	public PSCommandResponseGetBaseChannel(int messageId, byte[] data) {
		super(messageId, data);
		// The mask makes the field unsigned: bytes FF FF give 65535, not -1.
		baseChannel = getPayloadBuffer().getShort() & 0xFFFF;
	}

	public int getBaseChannel() {
		return baseChannel;
	}
}
