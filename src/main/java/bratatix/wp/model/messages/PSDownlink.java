/*
 * Builds outgoing downlink messages whose body is a 16-bit downlink id, one endpoint byte, the
 * target bytes and the payload. The id comes either from the caller or from a static counter
 * shared by all instances under a lock. An acknowledgement attached later drives getAckStatus and
 * getAckStatusString, which report "Pending" or null until one is stored.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.psconnection.PSConstants;

/**
 * Represents a Downlink message. The applicationID field is used to store the Downlink sequence number.
 */
public class PSDownlink extends PSLink {

	/**
	 * Starts at 0 and grows by one for each auto-numbered downlink. Only its low 16 bits are sent,
	 * so wire ids repeat after 65536.
	 */
	private static int downlinkIdCounter = 0;
	private static Object downlinkCounterLock = new Object();
	/**
	 * getMessageDataBytes rejects any target whose length differs from this value.
	 */
	private int bytesForTarget = PSConstants.BYTES_FOR_UUID;
	private Boolean targetExists;
	private DownlinkAcknowledgement downlinkAcknowledgement = null;

	public PSDownlink(int applicationID, byte[] messageData, byte[] target, int endpoint) {
		super(applicationID, PSMESSAGE_TYPE_DOWNLINK, messageData, target, endpoint);
	}

	public PSDownlink(int applicationID, byte[] messageData, byte[] target) {
		super(applicationID, PSMESSAGE_TYPE_DOWNLINK, messageData, target);
	}

	public PSDownlink(byte[] messageData, byte[] target, int endpoint) {
		this(getNextDownlinkId(), messageData, target, endpoint);
	}

	public PSDownlink(byte[] messageData, byte[] target) {
		this(getNextDownlinkId(), messageData, target);
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		if (target.length != bytesForTarget) {
			throw new MessageFormatException();
		}
		
		// Only the low 16 bits go on the wire; for example, applicationId 70000 (0x11170) is sent
		// as 0x1170.
		short downlinkId = (short) (applicationId & 0xFFFF);
		byte endPoint = (byte) (endpoint & 0xFF);

		// The 3 bytes are the 2-byte id plus the 1-byte endpoint.
		ByteBuffer buffer = ByteBuffer.allocate(3 + target.length + data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(downlinkId);
		buffer.put(endPoint);
		buffer.put(target);
		buffer.put(data);

		return buffer.array();
	}

	private static int getNextDownlinkId() {
		int nextMid = -1;

		// The read and the increment happen under the lock so that concurrent constructors never
		// receive the same id.
		synchronized (downlinkCounterLock) {
			nextMid = downlinkIdCounter;
			downlinkIdCounter++;
		}

		return nextMid;
	}

	public synchronized int getBytesForTarget() {
		return bytesForTarget;
	}

	public synchronized void setBytesForTarget(int bytesForTarget) {
		this.bytesForTarget = bytesForTarget;
	}

	public synchronized Boolean getTargetExists() {
		return targetExists;
	}
	
	public void setTargetExists(Boolean targetExists) {
		this.targetExists = targetExists;
	}
	
	@Override
	public String toString() {
		return Long.toString(applicationId) + "\t" + getTargetString() + "\t" + getApplicationDataString() + "\t"
				+ getApplicationDataSize() + "\t" + getEndpointStr() + "\t" + getAckStatusString() + "\t" + getTimestampStr();
	}
	
	public synchronized DownlinkAcknowledgement getDowlinkAcknowledgement() {
		return downlinkAcknowledgement;
	}
	
	public synchronized void setDowlinkAcknowledgement(DownlinkAcknowledgement dlAck) {
		// Fragment NACKs are ignored and leave any stored acknowledgement in place. dlAck must not
		// be null because its status is read here.
		if (dlAck.getStatus() != DownlinkAcknowledgement.UL_ACK_STS_FRAGMENT_NACK) {
			this.downlinkAcknowledgement = dlAck;
		}
	}
	
	public synchronized Integer getAckStatus() {
		if (downlinkAcknowledgement == null) {
			return null;
		} else {
			return downlinkAcknowledgement.getStatus();
		}
	}
	
	public synchronized String getAckStatusString() {
		if (downlinkAcknowledgement == null) {
			return "Pending";
		} else {
			String intHex = Integer.toHexString(downlinkAcknowledgement.getStatus());
			// Pads to an even digit count, so status 0x5 gives "0x05" and 0x81 gives "0x81". A
			// negative status gives eight digits.
			return "0x" + ((intHex.length() % 2 == 0) ? intHex : ("0" + intHex));
		}
	}
}
