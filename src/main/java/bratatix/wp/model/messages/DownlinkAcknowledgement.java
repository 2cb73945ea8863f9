/*
 * Decodes a downlink acknowledgement body made of two little-endian 32-bit words: a downlink
 * sequence number, kept in applicationId, and a status code. getMessageDataBytes writes the same
 * eight bytes back in the same order. The static status table lets getNameForStatus turn a status
 * code into a display label.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class DownlinkAcknowledgement extends PSMessage {
	/**
	 * Body size: a 4-byte sequence number followed by a 4-byte status.
	 */
	private static final int BYTES_FOR_DL_ACK = 8;

	public final static int UL_ACK_STS_OK = 0x00;
	public final static int UL_ACK_STS_FRAGMENT_NACK = 0x40;
	public final static int UL_ACK_STS_NACK = 0x80;
	public final static int UL_ACK_STS_BUF_FULL = 0x81;
	public final static int UL_ACK_STS_EID_NOT_FOUND = 0x82;
	public final static int UL_ACK_STS_MTU_EXCEED = 0x83;
	
	/**
	 * Filled once by the static block below and only read after that.
	 */
	private static final Map<Integer, String> STATUS_NAMES = new HashMap<Integer, String>();
	static {
		STATUS_NAMES.put(UL_ACK_STS_OK, "OK");
		STATUS_NAMES.put(UL_ACK_STS_FRAGMENT_NACK, "FRAGMENT NACK");
		STATUS_NAMES.put(UL_ACK_STS_NACK, "NACK");
		STATUS_NAMES.put(UL_ACK_STS_BUF_FULL, "BUFFER FULL");
		STATUS_NAMES.put(UL_ACK_STS_EID_NOT_FOUND, "NOT FOUND");
		STATUS_NAMES.put(UL_ACK_STS_MTU_EXCEED, "MTU LIMIT");
	}
	
	private int status;
	
	public DownlinkAcknowledgement(int messageId, byte[] messageData) {
		super(messageId, 0, messageData, PSMESSAGE_TYPE_DOWNLINK_ACK);
		
		try {
			// The first int is masked with 0xFFFFFFFFL so it is stored unsigned; for example,
			// bytes FF FF FF FF become 4294967295 rather than -1. Bytes after the eighth are
			// ignored.
			ByteBuffer buffer = ByteBuffer.wrap(messageData).order(ByteOrder.LITTLE_ENDIAN);
			
			// Parse downlink sequence number
			applicationId = 0xFFFFFFFFL & buffer.getInt();
			
			// Parse status
			status = buffer.getInt();

		} catch (Exception e) {
			// Any parse failure, such as a body shorter than eight bytes, surfaces as this
			// exception without the cause.
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		
		ByteBuffer buffer = ByteBuffer.allocate(BYTES_FOR_DL_ACK).order(ByteOrder.LITTLE_ENDIAN);
		
		// The int cast keeps the low 32 bits, so the unsigned value stored while parsing writes
		// back the same four bytes.
		buffer.putInt((int) applicationId);
		buffer.putInt(status);
		
		return buffer.array();
	}
	
	public long getDownlinkSequenceNumber() {
		return applicationId;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns an empty string, never null, both for a null status and for a code missing from the
	 * table, such as 0x41.
	 */
	public static String getNameForStatus(Integer status) {
		String name = null;
		if (status != null) {
			name = STATUS_NAMES.get(status);
		}
		if (name == null) {
			name = "";
		}
		return name;
	}
}
