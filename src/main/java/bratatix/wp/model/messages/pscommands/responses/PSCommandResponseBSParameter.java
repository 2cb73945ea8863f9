/*
 * Parses a parameter response payload into the 64-bit parameter value.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Response to PSCommandParameter. Payload: paramId u16 | value s64.
 */
public class PSCommandResponseBSParameter extends PSCommandResponse {

	private long value;

	public PSCommandResponseBSParameter(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		// Skips the paramId that comes before the value.
		buffer.getShort();
		value = buffer.getLong();
	}

	public long getValue() {
		return value;
	}
}
