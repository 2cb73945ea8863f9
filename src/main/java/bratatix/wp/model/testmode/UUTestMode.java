package bratatix.wp.model.testmode;

/**
 * A test mode the base station offers: the run mode that starts it and its name.
 */
public class UUTestMode {

	private int runMode;
	private String name;

	public UUTestMode(int runMode, String name) {
		this.runMode = runMode;
		this.name = name;
	}

	public int getRunMode() {
		return runMode;
	}

	public String getName() {
		return name;
	}

	/** The choice box shows the name. */
	@Override
	public String toString() {
		return name;
	}
}
