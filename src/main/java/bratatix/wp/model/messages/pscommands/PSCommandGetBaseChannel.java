package bratatix.wp.model.messages.pscommands;

/**
 * Asks for the base channel. No payload.
 */
public class PSCommandGetBaseChannel extends PSCommand {

	public PSCommandGetBaseChannel(PSCommandDelegate delegate) {
		super(CMD_GET_BASE_CHANNEL, delegate);
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[0];
	}
}
