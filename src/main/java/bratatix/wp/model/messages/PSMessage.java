package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

/**
 * Base class for all proSENSE messages that are exchanged between Sensing stack and other components through the
 * PubSub.
 */
public abstract class PSMessage {

	/**
	 * Stored in the long applicationId as -1.
	 */
	public static final int NO_APPLICATION_ID = -1; // Default value for the Link Layer Application id

	/**
	 * A 16-bits field that uniquely identifies each message.
	 */
	protected int messageId;

	/**
	 * Client Application ID. It may also be used for specific purposes depending on the message type.
	 */
	protected long applicationId;

	/**
	 * The data field, it may contain raw data or an encapsulated C struct.
	 */
	protected byte[] data;

	/**
	 * The timestamp when the message was created.
	 */
	private Date timestamp;

	/**
	 * A counter used for message IDs
	 */
	private static int messageIdCounter = 0;

	/**
	 * Lock used to synchronize the counter for message IDs
	 */
	private static Object counterLock = new Object();

	/**
	 * Type codes
	 */
	public static final byte PSMESSAGE_TYPE_AUTHENTICATED = 0x0;
	public static final byte PSMESSAGE_TYPE_UPLINK = 0x1;
	public static final byte PSMESSAGE_TYPE_DOWNLINK = 0x2;
	public static final byte PSMESSAGE_TYPE_MULTICAST_DOWNLINK = 0x3;
	public static final byte PSMESSAGE_TYPE_COMMAND = 0x4;
	public static final byte PSMESSAGE_TYPE_DEVICE_STATUS = 0x5;
	public static final byte PSMESSAGE_TYPE_ACK = 0x6;
	public static final byte PSMESSAGE_TYPE_LOG = 0x7;
	public static final byte PSMESSAGE_TYPE_DOWNLINK_ACK = 0x8;
	public static final byte PSMESSAGE_TYPE_JSON = 0x9;
	public static final byte PSMESSAGE_TYPE_FULL_UPLINK = 0x0a;

	public static final byte PSMESSAGE_TYPE_DISCOVERY = 0x7f;
	/**
	 * Each response code is its request code with bit 7 set, e.g. 0x82 = 0x02 | 0x80. The (byte)
	 * cast is needed because values above 0x7F do not fit a byte literal.
	 */
	public static final byte PSMESSAGE_TYPE_DOWNLINK_RESP = (byte) 0x82;
	public static final byte PSMESSAGE_TYPE_MULTICAST_DOWNLINK_RESP = (byte) 0x83;
	public static final byte PSMESSAGE_TYPE_COMMAND_RESP = (byte) 0x84;
	public static final byte PSMESSAGE_TYPE_COMMAND_UNDEFINED = (byte) 0xFF;

	/**
	 * The type code defines the data format and what it contains.
	 */
	private byte typeCode;

	/**
	 * Empty constructor used in special conditions.
	 */
	public PSMessage() {
		// Still consumes a message id from the shared counter.
		this(NO_APPLICATION_ID, new byte[0], PSMESSAGE_TYPE_COMMAND_UNDEFINED);
	}

	/**
	 * Constructor used where a message Id is already available, e.g. message received through the Pubsub Communication
	 * Manager.
	 * 
	 * @param messageId
	 *            A message ID.
	 * @param applicationID
	 *            An Application ID defined by the client application.
	 * @param messageData
	 *            Array containing the raw data.
	 * @param typeCode
	 *            Data type identifier
	 */
	public PSMessage(int messageId, int applicationID, byte[] messageData, byte typeCode) {
		this.messageId = messageId;
		this.applicationId = applicationID;
		this.data = messageData;
		this.typeCode = typeCode;
		// Records when this object was built, which for a received message is the time it was
		// parsed.
		this.timestamp = Calendar.getInstance().getTime();
	}

	/**
	 * Constructor used where a message Id is not available, e.g. when a new message is created by the Client
	 * Application.
	 * 
	 * @param applicationID
	 *            An Application ID defined by the client application.
	 * @param messageData
	 *            Array containing the raw data.
	 * @param typeCode
	 *            Data type identifier.
	 */
	public PSMessage(int applicationID, byte[] messageData, byte typeCode) {
		// Every message built through this constructor consumes one id from the counter shared by
		// all subclasses.
		this(getNextMessageId(), applicationID, messageData, typeCode);
	}

	/**
	 * Returns the next message ID taken from the counter.
	 * 
	 * @return A message ID.
	 */
	private static int getNextMessageId() {
		int nextMid = -1;

		// The lock keeps ids distinct across threads. Only the low 16 bits reach the header, so
		// ids repeat on the wire every 65536 messages.
		synchronized (counterLock) {
			nextMid = messageIdCounter;
			messageIdCounter++;
		}

		return nextMid;
	}

	/**
	 * Returns the payload that follows the 3-byte header.
	 */
	protected abstract byte[] getMessageDataBytes() throws MessageFormatException;

	public byte[] toBytes() {
		byte[] mHeader = createMessageHeader();
		// Must return a non-null array here. MessageFormatException is not declared by toBytes, so
		// it reaches the caller unchecked.
		byte[] dataBytes = getMessageDataBytes();

		ByteBuffer buffer = ByteBuffer.allocate(mHeader.length + dataBytes.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(mHeader);
		buffer.put(dataBytes);

		return buffer.array();
	}

	/**
	 * Returns a 3 bytes array containing the message header, containing:
	 * 
	 * MID: a 16 bit value used to uniquely identify the message. Type: a 8 bit value that specifies the message class. It
	 * determines how the Data field is organised.
	 * 
	 * @return The header bytes.
	 */
	protected byte[] createMessageHeader() {
		// A messageId of 0x10203 is sent as 0x0203, little-endian bytes 03 02, followed by the
		// type byte.
		short mID = (short) (messageId & 0xFFFF);
		byte mType = getTypeCode();

		ByteBuffer buffer = ByteBuffer.allocate(3);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(mID);
		buffer.put(mType);

		return buffer.array();
	}

	/**
	 * Returns the type code that defines the data format and what it contains.
	 * 
	 * @return The data format identifier.
	 */
	public byte getTypeCode() {
		return typeCode;
	}

	/**
	 * Sets the type code that defines the data format and what it contains.
	 * 
	 * @param typeCode
	 *            The data format identifier.
	 */
	protected void setTypeCode(byte typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Returns the ID of this message.
	 * 
	 * @return A 16-bit message ID.
	 */
	public int getMessageId() {
		return messageId;
	}

	/**
	 * Returns the timestamp when the message was created.
	 * 
	 * @return The time when the message was created.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns a String with the timestamp when the message was created.
	 * 
	 * @return String with the timestamp in format HH:mm:ss yyyy-MM-dd
	 */
	public String getTimestampStr() {
		// A new formatter is created on each call because SimpleDateFormat instances are not safe
		// to share between threads. It formats in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.ENGLISH);
		return sdf.format(timestamp);
	}

	/**
	 * Returns a string representing the byte data that composes the message.
	 * 
	 * @return String that represents each byte in the message.
	 */
	public String getDataString() {
		// Shows the serialized payload without the 3-byte header, as uppercase hex with two
		// characters per byte.
		return DatatypeConverter.printHexBinary(getMessageDataBytes());
	}

	/**
	 * Returns the value of the Application ID field.
	 * 
	 * @return The value of the application ID.
	 */
	public long getApplicationId() {
		return applicationId;
	}

	/**
	 * Returns the application byte data.
	 * 
	 * @return The application data as a byte array.
	 */
	public byte[] getApplicationData() {
		// Returns the internal array itself, so changes by the caller show through.
		return data;
	}

	/**
	 * Returns the application data size.
	 * 
	 * @return The size in bytes of the application data.
	 */
	public int getApplicationDataSize() {
		return data.length;
	}

	/**
	 * Returns the application data as a string of hex numbers. Each byte is represented by one hex number.
	 * 
	 * @return The application data as a hex string.
	 */
	public String getApplicationDataString() {
		return DatatypeConverter.printHexBinary(getApplicationData());
	}
}
