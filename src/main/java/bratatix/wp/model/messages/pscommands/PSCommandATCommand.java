package bratatix.wp.model.messages.pscommands;

import java.nio.charset.StandardCharsets;

/**
 * Sends an AT command. Payload: the ASCII text. The base station answers with Log messages.
 */
public class PSCommandATCommand extends PSCommand {

	private String command;

	public PSCommandATCommand(String command, PSCommandDelegate delegate) {
		super(CMD_AT_COMMAND, delegate);
		this.command = command;
	}

	@Override
	protected byte[] getCommandPayload() {
		return command.getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String getContentString() {
		return command;
	}
}
