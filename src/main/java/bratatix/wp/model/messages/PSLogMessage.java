/*
 * Wraps a received log message; its data is sent back unchanged and read as text on demand.
 */
package bratatix.wp.model.messages;

import java.nio.charset.StandardCharsets;

/**
 * Log (0x07): ASCII text from the base station.
 */
public class PSLogMessage extends PSMessage {

	public PSLogMessage(int messageId, byte[] messageData) {
		super(messageId, NO_APPLICATION_ID, messageData, PSMESSAGE_TYPE_LOG);
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return data;
	}

	public String getMessage() {
		// Decodes as US-ASCII, so bytes above 0x7F become the replacement character.
		return new String(data, StandardCharsets.US_ASCII);
	}
}
