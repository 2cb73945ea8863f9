package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Response to PSCommandFPGAReadRegisters. Payload: index u8 | content (one register: 4 bytes
 * little-endian; all registers, index 0xFF: 4 bytes big-endian per register).
 */
public class PSCommandResponseFPGAReadRegister extends PSCommandResponse {

	private byte registerIdx;
	private byte[] registerContent;

	public PSCommandResponseFPGAReadRegister(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		registerIdx = buffer.get();
		registerContent = new byte[buffer.remaining()];
		buffer.get(registerContent);
	}

	/**
	 * The register index, -1 when the content holds all registers.
	 */
	public byte getRegisterIdx() {
		return registerIdx;
	}

	public byte[] getRegisterContent() {
		return registerContent;
	}
}
