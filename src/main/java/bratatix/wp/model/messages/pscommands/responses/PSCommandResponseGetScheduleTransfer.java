/*
 * Parses a schedule transfer response into device uuid, flag, interval and window, in the field
 * order PSCommandSetScheduleTransfer sends.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

import bratatix.wp.psconnection.PSConstants;

/**
 * Response to PSCommandGetScheduleTransfer. Payload: uuid 16 | flag u8 | interval u16 | window
 * u16.
 */
public class PSCommandResponseGetScheduleTransfer extends PSCommandResponse {

	private byte[] deviceUuid = new byte[PSConstants.BYTES_FOR_UUID];
	private byte flag;
	private int interval;
	private int window;

	public PSCommandResponseGetScheduleTransfer(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		// Fills the whole preallocated array, taking BYTES_FOR_UUID bytes; a short payload throws
		// BufferUnderflowException, which the factory turns into IllegalArgumentException.
		buffer.get(deviceUuid);
		flag = buffer.get();
		interval = buffer.getShort() & 0xFFFF;
		window = buffer.getShort() & 0xFFFF;
	}

	public byte[] getDeviceUuid() {
		return deviceUuid;
	}

	public byte getFlag() {
		return flag;
	}

	public int getInterval() {
		return interval;
	}

	public int getWindow() {
		return window;
	}
}
