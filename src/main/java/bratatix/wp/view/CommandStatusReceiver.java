package bratatix.wp.view;

/**
 * Receives the last status text of a screen's commands (the status line of the main window).
 */
public interface CommandStatusReceiver {

	public void setLastStatus(String status);

}
