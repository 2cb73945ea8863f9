package bratatix.wp.model.messages;

/**
 * A message of a type with no class of its own; keeps the raw data.
 */
public class PSGenericMessage extends PSMessage {

	public PSGenericMessage(int messageId, int applicationID, byte[] messageData, byte typeCode) {
		super(messageId, applicationID, messageData, typeCode);
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return data;
	}
}
