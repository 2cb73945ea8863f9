package bratatix.wp.model.testmode;

/**
 * Told by TestModesManager when a refresh of the test modes ends.
 */
public interface TestModesListener {

	void updateTestModes();

	void updateTestModesFailed();
}
