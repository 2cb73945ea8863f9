package bratatix.wp.model.messages.pscommands;

/**
 * Makes the base station keep its current settings as defaults. No payload.
 */
public class PSCommandSetCurrentSettingsAsDefault extends PSCommand {

	public PSCommandSetCurrentSettingsAsDefault(PSCommandDelegate delegate) {
		super(CMD_SET_CURRENT_SETTINGS_AS_DEFAULT, delegate);
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[0];
	}
}
