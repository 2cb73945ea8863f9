/*
 * Builds the request that sets or releases an end device's schedule transfer; the getters return
 * the values that go into the payload.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.DatatypeConverter;

/**
 * Sets (flag 1) or releases (flag 0) the schedule transfer of an end device. Payload: uuid 16 |
 * flag u8 | interval u16 | window u16.
 */
public class PSCommandSetScheduleTransfer extends PSCommand {

	private byte[] deviceUuid;
	private byte flag;
	private int interval;
	private int window;

	public PSCommandSetScheduleTransfer(PSCommandDelegate delegate, byte[] deviceUuid, byte flag, int interval,
			int window) {
		super(CMD_SET_SCHEDULE_TRANSFER, delegate);
		this.deviceUuid = deviceUuid;
		this.flag = flag;
		this.interval = interval;
		this.window = window;
	}

	@Override
	protected byte[] getCommandPayload() {
		// 21 bytes = 16 uuid + 1 flag + 2 interval + 2 window; a uuid over 16 bytes throws
		// BufferOverflowException, and interval and window keep only their low 16 bits.
		return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(deviceUuid).put(flag)
				.putShort((short) interval).putShort((short) window).array();
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(deviceUuid)
				+ (flag == 0 ? " Release" : " Set interval " + interval + " window " + window);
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
