package bratatix.wp.model.messages;

/**
 * Multicast downlink (0x03): a downlink whose target is a 2-byte group id.
 */
public class PSMulticastDownlink extends PSDownlink {

	private static final int BYTES_FOR_GROUP = 2;

	public PSMulticastDownlink(byte[] messageData, byte[] group, int endpoint) {
		super(messageData, group, endpoint);
		setTypeCode(PSMESSAGE_TYPE_MULTICAST_DOWNLINK);
		setBytesForTarget(BYTES_FOR_GROUP);
	}
}
