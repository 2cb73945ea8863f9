package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import bratatix.wp.model.messages.PSMessage;

/**
 * Response to a command (message type 0x84). Data: cmdId u16 | cmdType u16 | status u8 (0 =
 * success) | payload. The applicationId is the cmdId, so the command that asked can be found.
 */
public class PSCommandResponse extends PSMessage {

	private byte status;
	private byte[] payload;

	/**
	 * @throws IllegalArgumentException
	 *             if the data is shorter than the 5-byte header.
	 */
	public PSCommandResponse(int messageId, byte[] data) {
		super(messageId, readCommandId(data), data, PSMESSAGE_TYPE_COMMAND_RESP);
		status = data[4];
		payload = Arrays.copyOfRange(data, 5, data.length);
	}

	private static int readCommandId(byte[] data) {
		if (data.length < 5) {
			throw new IllegalArgumentException("Command response shorter than its header");
		}
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
	}

	/**
	 * Reads the command type of a response's data without building it.
	 */
	static short readCommandType(byte[] data) {
		readCommandId(data);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(2);
	}

	public boolean isSuccess() {
		return status == 0;
	}

	/**
	 * Returns a little-endian buffer over the payload. Subclasses parse it in their constructor.
	 */
	protected ByteBuffer getPayloadBuffer() {
		return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
