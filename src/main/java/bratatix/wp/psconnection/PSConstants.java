/*
 * Holds the protocol field widths and unsigned masks, the default base station address, value
 * limits for the panels, and the JSON key names used across the application.
 */
package bratatix.wp.psconnection;

public class PSConstants {

    /**
     * Example: a 32-bit value read as -1 becomes 4294967295 after ANDing with this mask; MASK_BYTE
     * likewise turns (byte)-1 into 255.
     */
    public static final long MASK_INT = 4294967295L; //(2^32)-1, returns a 32 bit uint value in a signed java variable
    public static final int MASK_SHORT = 65535; //(2^16)-1, returns a 16 bit uint value in a signed java variable
    public static final int MASK_BYTE = 255; //(2^8)-1 returns a 8 bit uint value in a signed java variable

    //Bytes for each entity
    public static final int BYTES_FOR_MESSAGE_LENGTH = 4;
    public static final int BYTES_FOR_MESSAGE_CRC = 2;
    public static final int BYTES_FOR_MESSAGE_TYPE = 1;
    public static final int BYTES_FOR_MESSAGE_ID = 2;
    public static final int BYTES_FOR_DOWNLINK_ID = 2;
    public static final int BYTES_FOR_COMMAND_ID = 2;
    public static final int BYTES_FOR_COMMAND_TYPE = 2;
    public static final int BYTES_FOR_ENDPOINT = 1;

    // Message AUTHENTICATED
    public static final int PSMESSAGE_AUTHENTICATED_LENGTH = 4;
    public static final int PSMESSAGE_TYPE_AUTHENTICATED = 0;

    // Command
    public static final int BYTES_FOR_UUID = 16;

    public static final int BYTES_FOR_BS_NETWORK_ID = 2;
    public static final int BYTES_FOR_MULTICAST_GROUP_ID = 2;

    public static final int DEFAULT_BS_PORT = 7979;
    public static final String DEFAULT_BS_URL = "192.168.5.11";


    // Panels

    public static final int TABLE_VIEW_MAX_ELEMENTS = 1000;
    public static final long RSSI_MAX_VALUE = -140l;
    public static final long RSSI_MIN_VALUE = -20l;
    public static final long FOFF_MAX_VALUE = 3000l;
    public static final long FOFF_MIN_VALUE = -3000l;
    /**
     * 1024 * 256 = 262144 bytes.
     */
    public static final long MAX_FIRMWARE_FILE_SIZE = 1024 * 256;
    /**
     * Group ids range from 1 to 65535, which fits the 2 bytes of BYTES_FOR_MULTICAST_GROUP_ID.
     */
    public static final int MULTICAST_GROUP_ID_MIN_VALUE = 0x001;
    public static final int MULTICAST_GROUP_ID_MAX_VALUE = 0xFFFF;
    /**
     * Same value as MASK_INT, 4294967295.
     */
    public static final long UINT32_MAX_VAL = 0xFFFFFFFFL;
    public static final long UINT32_MIN_VAL = 0x00000000L;
    public static final boolean DISPLAY_PORT_INPUT = false;

    /**
     * 24-hour time followed by year-month-day, e.g. 14:05:09 then the date.
     */
    public static final String DATE_FORMAT = "HH:mm:ss yyyy-MM-dd";

    public static final int SQL_FILE_NAME_MAX_LENGTH = 20;
    // Keys
    public static final String JSON_KEY_ERROR = "error";
    public static final String JSON_KEY_DB = "database";
    public static final String JSON_KEY_COLUMNS = "columns";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_QUERY = "query";
    public static final String JSON_KEY_RESULTS = "results";
    public static final String JSON_KEY_FILE = "file";
    public static final String JSON_KEY_FILE_CONTENT = "content";
    public static final String JSON_KEY_FILE_NAME = "filename";
    public static final String JSON_KEY_FILE_FRAGMENT_OFFSET = "fragment_offset";
}
