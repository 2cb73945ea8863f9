package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.psconnection.PSConstants;

/**
 * A command sent to the base station (message type 0x04). Data: cmdId u16 | cmdType u16 | payload.
 * The applicationId is the cmdId, taken from a counter of its own; the response carries it back.
 */
public abstract class PSCommand extends PSMessage {

	/**
	 * Command type codes.
	 */
	public static final short CMD_SET_BASE_CHANNEL = 0x01;
	public static final short CMD_GET_BASE_CHANNEL = 0x02;
	public static final short CMD_READ_MULTICAST_GROUPS = 0x03;
	public static final short CMD_ADD_DEVICES_TO_MULTICAST_GROUP = 0x04;
	public static final short CMD_REMOVE_DEVICES_FROM_MULTICAST_GROUP = 0x05;
	public static final short CMD_SET_MULTICAST_GROUPS = 0x06;
	public static final short CMD_BLACKLIST_CHANNELS = 0x07;
	public static final short CMD_REMOVE_BLACKLIST_CHANNEL = 0x08;
	public static final short CMD_READ_BLACKLISTED_CHANNELS = 0x09;
	public static final short CMD_SET_BLACKLISTED_CHANNELS = 0x0a;
	public static final short CMD_RUN_MODE = 0x0b;
	public static final short CMD_AT_COMMAND = 0x0c;
	public static final short CMD_FPGA_READ_REGISTERS = 0x0d;
	public static final short CMD_FPGA_SET_REGISTER = 0x0e;
	public static final short CMD_PARAMETER = 0x0f;
	public static final short CMD_SDR_SET = 0x10;
	public static final short CMD_SET_SIB0_AND_1 = 0x11;
	public static final short CMD_READ_SIB = 0x12;
	public static final short CMD_SET_SCHEDULE_TRANSFER = 0x13;
	public static final short CMD_GET_SCHEDULE_TRANSFER = 0x14;
	public static final short CMD_SET_CURRENT_SETTINGS_AS_DEFAULT = 0x15;

	/**
	 * Counter for command ids, kept within 16 bits so that the id read back from a response
	 * matches.
	 */
	private static int commandIdCounter = 0;
	private static Object commandCounterLock = new Object();

	private short commandType;
	private PSCommandDelegate delegate;
	private PSCommandResponse response = null;

	public PSCommand(short commandType, PSCommandDelegate delegate) {
		super(getNextCommandId(), new byte[0], PSMESSAGE_TYPE_COMMAND);
		this.commandType = commandType;
		this.delegate = delegate;
	}

	private static int getNextCommandId() {
		synchronized (commandCounterLock) {
			int id = commandIdCounter;
			commandIdCounter = (commandIdCounter + 1) & 0xFFFF;
			return id;
		}
	}

	/**
	 * Returns the command payload that follows cmdId and cmdType.
	 */
	protected abstract byte[] getCommandPayload();

	@Override
	protected byte[] getMessageDataBytes() {
		byte[] payload = getCommandPayload();
		return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) (applicationId & 0xFFFF)).putShort(commandType).put(payload).array();
	}

	/**
	 * Stores the response and tells the delegate, if any.
	 */
	public void setResponse(PSCommandResponse response) {
		this.response = response;
		if (delegate != null) {
			delegate.commandandReceivedResponse(this);
		}
	}

	/**
	 * Returns the response, or null while none has arrived.
	 */
	public PSCommandResponse getResponse() {
		return response;
	}

	public void setDelegate(PSCommandDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Command name for the history table and the status bar: the class name without "PSCommand".
	 */
	public String getTypeString() {
		return getClass().getSimpleName().substring(PSCommand.class.getSimpleName().length());
	}

	/**
	 * What the command carries, in words; empty for commands without content.
	 */
	public String getContentString() {
		return "";
	}

	/**
	 * "Sent" until the response arrives, then "Success" or "Failed".
	 */
	public String getStatusStr() {
		if (response == null) {
			return "Sent";
		}
		return response.isSuccess() ? "Success" : "Failed";
	}

	/**
	 * Channels: count u16 | channel u16 per channel.
	 */
	protected static byte[] channelsToBytes(int[] channels) {
		ByteBuffer buffer = ByteBuffer.allocate(2 + 2 * channels.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) channels.length);
		for (int channel : channels) {
			buffer.putShort((short) channel);
		}
		return buffer.array();
	}

	protected static String channelsToString(int[] channels) {
		return "Channels: " + IntStream.of(channels).mapToObj(Integer::toString).collect(Collectors.joining(", "));
	}

	/**
	 * Groups: count u16, then per group id u16 | devices u16 | uuid 16 per device, in map order.
	 */
	protected static byte[] multicastGroupsToBytes(Map<Short, List<byte[]>> groups) {
		int size = 2;
		for (List<byte[]> devices : groups.values()) {
			size += 4 + PSConstants.BYTES_FOR_UUID * devices.size();
		}
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) groups.size());
		for (Map.Entry<Short, List<byte[]>> group : groups.entrySet()) {
			buffer.putShort(group.getKey()).putShort((short) group.getValue().size());
			for (byte[] uuid : group.getValue()) {
				buffer.put(uuid);
			}
		}
		return buffer.array();
	}

	protected static String multicastGroupsToString(Map<Short, List<byte[]>> groups) {
		return "Groups: " + groups.entrySet().stream()
				.map(g -> (g.getKey() & 0xFFFF) + " (" + g.getValue().size() + " devices)")
				.collect(Collectors.joining(", "));
	}
}
