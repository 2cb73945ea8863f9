package bratatix.wp.model.messages.pscommands.responses;

/**
 * Response to PSCommandFPGASetRegister. Payload: index u8 | value u32, read as a register read.
 */
public class PSCommandResponseFPGASetRegister extends PSCommandResponseFPGAReadRegister {

	public PSCommandResponseFPGASetRegister(int messageId, byte[] data) {
		super(messageId, data);
	}
}
