package bratatix.wp.model.messages;

import javax.xml.bind.DatatypeConverter;

/**
 * Base of the messages between the base station and one end device (or group): a target and an
 * endpoint.
 */
public abstract class PSLink extends PSMessage {

	protected byte[] target;
	protected int endpoint;

	public PSLink() {
		super();
	}

	public PSLink(int applicationID, byte typeCode, byte[] messageData, byte[] target) {
		this(applicationID, typeCode, messageData, target, 0);
	}

	public PSLink(int applicationID, byte typeCode, byte[] messageData, byte[] target, int endpoint) {
		super(applicationID, messageData, typeCode);
		this.target = target;
		this.endpoint = endpoint;
	}

	public byte[] getTarget() {
		return target;
	}

	public String getTargetString() {
		return DatatypeConverter.printHexBinary(target);
	}

	public String getEndpointStr() {
		return Integer.toString(endpoint);
	}
}
