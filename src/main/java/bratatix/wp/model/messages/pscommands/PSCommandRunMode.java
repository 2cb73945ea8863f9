package bratatix.wp.model.messages.pscommands;

import bratatix.wp.controller.TestModesManager;
import bratatix.wp.model.testmode.UUTestMode;

/**
 * Gets or sets the run mode. Payload: set u8 (0 get, 1 set) | mode u8.
 */
public class PSCommandRunMode extends PSCommand {

	/**
	 * Names of run modes 0 and 1; other modes are test modes.
	 */
	private static final String[] RUN_MODE_NAMES = { "STOPPED", "STARTED" };

	private byte set;
	private int mode;

	public PSCommandRunMode(PSCommandDelegate delegate, byte set, int mode) {
		super(CMD_RUN_MODE, delegate);
		this.set = set;
		this.mode = mode;
	}

	@Override
	protected byte[] getCommandPayload() {
		return new byte[] { set, (byte) mode };
	}

	public boolean isSet() {
		return set == 1;
	}

	public boolean isGet() {
		return set == 0;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Name of the mode a set asks for: STOPPED / STARTED for 0 / 1, else the test mode's name (or
	 * its number if the mode is not known). Empty for a get.
	 */
	public String getRunModeStr() {
		if (!isSet()) {
			return "";
		}
		if (mode >= 0 && mode < RUN_MODE_NAMES.length) {
			return RUN_MODE_NAMES[mode];
		}
		for (UUTestMode testMode : TestModesManager.getInstance().getTestModes()) {
			if (testMode.getRunMode() == mode) {
				return testMode.getName();
			}
		}
		return Integer.toString(mode);
	}

	@Override
	public String getContentString() {
		return isSet() ? "Set " + getRunModeStr() : "Get";
	}
}
