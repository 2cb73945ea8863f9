package bratatix.wp.model.messages.pscommands;

/**
 * Told when the response to a command it sent has arrived.
 */
public interface PSCommandDelegate {

	/**
	 * Called once the response is stored in the command (command.getResponse()).
	 */
	void commandandReceivedResponse(PSCommand command);
}
