package bratatix.wp.model.messages.pscommands;

/**
 * Asks for SIB0 (and SIB1 if present). No payload.
 */
public class PSCommandReadSIB extends PSCommand {

	public PSCommandReadSIB(PSCommandDelegate delegate) {
		super(CMD_READ_SIB, delegate);
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[0];
	}
}
