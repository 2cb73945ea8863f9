package bratatix.wp.controller;

/**
 * Told by PSMessageStorage whenever its messages change.
 */
public interface MessagesObserver {

	void update();
}
