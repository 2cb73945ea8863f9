package bratatix.wp.model.messages;

/**
 * Discovery (0x7f): the base station id; empty in a request.
 */
public class PSMessageDiscovery extends PSMessage {

	/**
	 * A discovery request.
	 */
	public PSMessageDiscovery() {
		super(NO_APPLICATION_ID, new byte[0], PSMESSAGE_TYPE_DISCOVERY);
	}

	public PSMessageDiscovery(int messageId, byte[] messageData) {
		super(messageId, NO_APPLICATION_ID, messageData, PSMESSAGE_TYPE_DISCOVERY);
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return data;
	}

	public byte[] getDeviceId() {
		return data;
	}
}
