/*
 * Represents an uplink parsed from one of two little-endian binary layouts, picked by message
 * type, and serialises it back in the shorter layout. The short layout holds a 2-byte id, 2-byte
 * base id, 1-byte endpoint, the UUID target and the rest as payload, and its creation date is
 * taken from the timestamp. The full layout adds header and payload sizes, protocol version,
 * creation seconds and RSSI, and its payload starts after the header. Any parse failure surfaces
 * as IllegalArgumentException.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bratatix.wp.psconnection.PSConstants;
import bratatix.wp.util.ApplicationLogger;

public final class PSUplink extends PSLink {

	/**
	 * Field sizes of the short layout, used to size the buffer in getMessageDataBytes.
	 */
	private static final int BYTES_FOR_UPLINK_ID = 2;
	private static final int BYTES_FOR_BASE_ID = 2;
	private static final int BYTES_FOR_ENDPOINT = 1;
	private static final int BYTES_FOR_HEADER_SIZE = 4;
	private static final int BYTES_FOR_PAYLOAD_SIZE = 4;
	private short baseId;
	private Integer rssi;
	private Date creationDate;
	private int protocolVersion;

	public PSUplink(int uplinkId, byte[] messageData, byte[] target,
			short baseid) {
		super(uplinkId, PSMESSAGE_TYPE_UPLINK, messageData, target);
		this.baseId = baseid;
		this.rssi = null;
	}

	public PSUplink(int uplinkId, byte[] messageData, byte[] target,
			int endpoint, short baseid) {
		super(uplinkId, PSMESSAGE_TYPE_UPLINK, messageData, target, endpoint);
		this.baseId = baseid;
		this.rssi = null;
	}

	/**
	 * 
	 * @param data
	 *            Actual data that the message contains. This data is
	 *            interpreted as a PSUplink message according to #messageType
	 * @param messageId
	 *            Message ID of the received message
	 * @param messageType
	 *            Type of the uplink message. Valid types are 1 and 10
	 * @exception IllegalArgumentException
	 *                If the type is not one of the known uplink types
	 */
	public PSUplink(byte[] data, int messageId, int messageType) {
		super();

		this.messageId = messageId;
		// Allocated before parsing because both parsers fill it with buffer.get(target).
		this.target = new byte[PSConstants.BYTES_FOR_UUID];
		if (messageType == PSMESSAGE_TYPE_UPLINK) {
			this.createUplinkV1(data, messageId);
		} else if (messageType == PSMESSAGE_TYPE_FULL_UPLINK) {
			this.createUplinkV1_0_8(data, messageId);
		} else {
			throw new IllegalArgumentException("Invalid Message Type for Uplink");
		}
		ApplicationLogger.debug("[" + this.getApplicationId() + "] [UL TIME " + this.getCreationDateStr() + "]");
	}

	private void createUplinkV1(byte[] data, int messageId) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(
					ByteOrder.LITTLE_ENDIAN);
			// Masking reads the id as unsigned: bytes FF FF give 65535 rather than -1.
			this.applicationId = buffer.getShort() & 0xFFFF;
			this.baseId = buffer.getShort();
			this.endpoint = buffer.get() & 0xFF;
			buffer.get(target);

			// wrap makes the capacity equal to the input length, so everything after the fixed
			// fields is payload.
			this.data = new byte[buffer.capacity() - buffer.position()];

			buffer.get(this.data);

			this.creationDate = new Date(this.getTimestamp().getTime());

			this.rssi = null;
			// -1 marks an uplink parsed from the short layout, which carries no protocol version.
			this.protocolVersion = -1;
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	private void createUplinkV1_0_8(byte[] data, int messageId) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(
					ByteOrder.LITTLE_ENDIAN);
			int headerSize = buffer.getInt();
			int payloadSize = buffer.getInt();
			this.protocolVersion = buffer.getInt();
			this.applicationId = buffer.getInt();
			// Seconds are read unsigned and multiplied by 1000 to give milliseconds; the mask
			// keeps values at or above 2^31 positive.
			long timeCreation = (buffer.getInt() & 0xFFFFFFFFL) * 1000L;
			this.creationDate = new Date(timeCreation);
			this.baseId = buffer.getShort();
			this.endpoint = buffer.getShort() & 0xFFFF;
			this.rssi = (int) buffer.getShort();
			buffer.get(target);
			// headerSize counts the bytes after the two size fields, so a headerSize of 40 puts
			// the payload at offset 48.
			buffer.position(headerSize + BYTES_FOR_HEADER_SIZE
					+ BYTES_FOR_PAYLOAD_SIZE);
			// Rejects a negative payload size or one larger than the bytes left after the header.
			if (payloadSize < 0 || payloadSize > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid payload size for Uplink");
			}
			this.data = new byte[payloadSize];
			buffer.get(this.data);

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		// Serialisation requires a UUID-sized target.
		if (target.length != PSConstants.BYTES_FOR_UUID) {
			throw new MessageFormatException();
		}
		ByteBuffer buffer = ByteBuffer
				.allocate(BYTES_FOR_UPLINK_ID + BYTES_FOR_BASE_ID
						+ BYTES_FOR_ENDPOINT + target.length + data.length)
				.order(ByteOrder.LITTLE_ENDIAN);

		// Only the low 16 bits of the id are written, so a full-layout id of 70000 comes out as
		// 4464.
		buffer.putShort((short) (0xFFFF & applicationId));
		buffer.putShort(baseId);
		// The endpoint is cut to 8 bits, even though the full layout reads it as 16 bits.
		buffer.put((byte) (endpoint & 0xFF));
		buffer.put(target);
		buffer.put(data);

		return buffer.array();
	}

	public Integer getRssi() {
		return rssi;
	}

	/**
	 * Gives "-" when no RSSI is set, which is the case for uplinks from the short-layout
	 * constructors and parser.
	 */
	public String getRssiStr() {
		if (rssi != null) {
			return Integer.toString(rssi);
		} else {
			return "-";
		}
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCreationDateStr() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd",
				Locale.ENGLISH);
		return sdf.format(creationDate);
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String toString() {
		return Long.toString(this.applicationId) + "\t"
				+ this.getTargetString() + "\t" + this.getApplicationDataString() + "\t"
				+ this.getApplicationDataSize() + "\t" + this.getRssiStr()
				+ "\t" + this.getEndpointStr() + "\t" + this.getTimestampStr();

	}

}
