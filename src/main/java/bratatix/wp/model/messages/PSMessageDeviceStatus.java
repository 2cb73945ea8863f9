package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import bratatix.wp.psconnection.PSConstants;

/**
 * Payload: a type byte, a device id (16 bytes for an end device, 2 for a base station), a status
 * byte, an optional 4-byte join time and an optional 2-byte RSSI.
 */
public class PSMessageDeviceStatus extends PSMessage {

	public static final byte DEVICE_TYPE_ED = 0x00;
	public static final byte DEVICE_TYPE_BASE_STATION = 0x01;

	private byte[] deviceId;
	private byte status;
	private byte deviceType;
	private Date joinTime = null;
	/**
	 * Short.MAX_VALUE marks an RSSI that was not present.
	 */
	private short rssi = Short.MAX_VALUE;

	public PSMessageDeviceStatus(int messageId, byte[] messageData) {
		super(messageId, 0, messageData, PSMESSAGE_TYPE_DEVICE_STATUS);

		try {
			ByteBuffer buffer = ByteBuffer.wrap(messageData).order(ByteOrder.LITTLE_ENDIAN);

			// Parse device type
			this.deviceType = buffer.get();

			int deviceIdLen = 0;
			if (deviceType == DEVICE_TYPE_ED) {
				deviceIdLen = PSConstants.BYTES_FOR_UUID;
			} else if (deviceType == DEVICE_TYPE_BASE_STATION) {
				deviceIdLen = 2;
			} else {
				// Any other type byte is rejected, and the outer catch rethrows it as
				// IllegalArgumentException.
				throw new IllegalArgumentException();
			}

			// Parse device id (16 bytes if for an ED and 2 bytes if for a base station)
			deviceId = new byte[deviceIdLen];
			buffer.get(deviceId);

			// Parse status
			this.status = buffer.get();

			// Join time. Optional, may not be present
			if (buffer.position() + 3 < buffer.capacity()) {
				// Unsigned seconds since the Unix epoch, converted to milliseconds. The masked
				// value is long, so the multiplication cannot overflow int.
				long jtime = 1000 * (buffer.getInt() & 0xFFFFFFFFL);
				joinTime = new Date(jtime);

				// RSSI is optional, so parse this value only if joinTime was parsed
				if (buffer.position() + 1 < buffer.capacity()) {
					rssi = buffer.getShort();
				}
			}

		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		// The 2 covers the type and status bytes. Join time and RSSI are not written back.
		ByteBuffer buffer = ByteBuffer.allocate(2 + deviceId.length).put(deviceType).put(deviceId).put(status);
		return buffer.array();
	}

	public boolean isForEndDevice() {
		if (this.deviceType == DEVICE_TYPE_ED) {
			return true;
		} else {
			return false;
		}
	}

	public byte[] getDeviceId() {
		return deviceId;
	}

	public byte getStatus() {
		return status;
	}

	public byte getDeviceType() {
		return this.deviceType;
	}

	/**
	 * Returns the join time of this device, or null if not set.
	 * 
	 * @return The join time, or null.
	 */
	public Date getJoinTime() {
		return joinTime;
	}

	/**
	 * Returns the RSSI as a short value. If the RSSI is not defined, Short.MAX_VALUE is returned.
	 * @return The RSSI.
	 */
	public short getRssi() {
		return rssi;
	}
}
