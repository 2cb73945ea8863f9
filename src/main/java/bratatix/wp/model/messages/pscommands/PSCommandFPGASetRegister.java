package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.fpga.FPGARegister;

/**
 * Writes one FPGA register with its current value. Payload: index u8 | value u32.
 */
public class PSCommandFPGASetRegister extends PSCommand {

	private byte index;
	private int value;

	/**
	 * The value is taken when the command is built, so later edits of the register are not sent.
	 */
	public PSCommandFPGASetRegister(FPGARegister register, PSCommandDelegate delegate) {
		super(CMD_FPGA_SET_REGISTER, delegate);
		this.index = (byte) register.getIndex();
		this.value = register.getAs32Bit();
	}

	@Override
	protected byte[] getCommandPayload() {
		return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(index).putInt(value).array();
	}

	@Override
	public String getContentString() {
		return String.format("Register %d: %08X", index & 0xFF, value);
	}
}
