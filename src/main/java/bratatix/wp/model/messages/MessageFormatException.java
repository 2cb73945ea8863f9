package bratatix.wp.model.messages;

/**
 * Unchecked: a message whose fields cannot be serialized.
 */
public class MessageFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MessageFormatException() {
		super();
	}
}
