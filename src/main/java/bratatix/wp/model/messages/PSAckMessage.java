package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.psconnection.PSConstants;

/**
 * Ack (0x06): the acked message id, u16.
 */
public class PSAckMessage extends PSMessage {

	private int ackedMessageId;

	/**
	 * An ack to send for the message with this id.
	 */
	public PSAckMessage(int ackedMessageId) {
		super(NO_APPLICATION_ID, new byte[0], PSMESSAGE_TYPE_ACK);
		this.ackedMessageId = ackedMessageId & 0xFFFF;
		this.data = getMessageDataBytes();
	}

	/**
	 * A received ack.
	 */
	public PSAckMessage(byte[] messageData, int messageId) {
		super(messageId, NO_APPLICATION_ID, messageData, PSMESSAGE_TYPE_ACK);
		try {
			ackedMessageId = ByteBuffer.wrap(messageData).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return ByteBuffer.allocate(PSConstants.BYTES_FOR_MESSAGE_ID).order(ByteOrder.LITTLE_ENDIAN).putShort((short) ackedMessageId).array();
	}
}
