/*
 * Parses the authentication result once, at construction, and serializes the raw data unchanged.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Authenticated (0x00): u32 result, 1 accepted, 0 refused.
 */
public class PSMessageAuthenticated extends PSMessage {

	private boolean authenticated;

	public PSMessageAuthenticated(int messageId, byte[] messageData) {
		super(messageId, NO_APPLICATION_ID, messageData, PSMESSAGE_TYPE_AUTHENTICATED);
		try {
			// Reads the first four bytes; any nonzero value counts as accepted, and extra bytes
			// are ignored.
			authenticated = ByteBuffer.wrap(messageData).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0;
		} catch (Exception e) {
			// Fewer than four bytes make getInt throw.
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return data;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
}
