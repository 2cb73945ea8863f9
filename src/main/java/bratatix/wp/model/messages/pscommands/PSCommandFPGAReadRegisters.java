/*
 * Builds a one-byte FPGA read request from a register's index.
 */
package bratatix.wp.model.messages.pscommands;

import bratatix.wp.model.fpga.FPGARegister;

/**
 * Reads one FPGA register. Payload: index u8 (0xFF reads all registers).
 */
public class PSCommandFPGAReadRegisters extends PSCommand {

	private FPGARegister register;

	public PSCommandFPGAReadRegisters(FPGARegister register, PSCommandDelegate delegate) {
		super(CMD_FPGA_READ_REGISTERS, delegate);
		this.register = register;
	}

	@Override
	protected byte[] getCommandPayload() {
		// The cast keeps the index's low 8 bits, so index 255 goes out as 0xFF, which asks for all
		// registers.
		return new byte[] { (byte) register.getIndex() };
	}

	@Override
	public String getContentString() {
		return "Register: " + register.getIndex();
	}
}
