package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseFactory;
import bratatix.wp.util.ApplicationLogger;

public class PSMessageFactory {
	
	/**
	 * Creates a PSMessage subclass according to the type code in the message header.
	 * @param bytes An array of bytes containing the data that describes a specific message.
	 * @return An instance of the proper PSMessage subclass.
	 * @throws IllegalArgumentException This is thrown if the message data cannot be parsed.
	 */
	public PSMessage createMessageFromBytes(byte[] bytes) throws IllegalArgumentException {
		
		PSMessage message = null;
		
		//Parse generic message header
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Read as a signed short, so an id of 0xFFFF reaches the constructors as -1.
		short messageId = buffer.getShort();
		byte messageType = buffer.get();
		byte[] data = new byte[buffer.capacity() - buffer.position()];
		buffer.get(data);
		
		ApplicationLogger.debug("Trying to create message with type: "+messageType+" with ID: "+messageId);
		
		// Both sides are signed bytes, so 0x84 matches as -124 through the (byte) cast in the
		// constant.
		switch (messageType) {
		case PSMessage.PSMESSAGE_TYPE_COMMAND_RESP:
			PSCommandResponseFactory responseFactory = new PSCommandResponseFactory();
			message = responseFactory.createCommandResponseFromData(messageId, messageType, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_DISCOVERY:
			message = new PSMessageDiscovery(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_UPLINK:
			message = new PSUplink(data, messageId, messageType);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_DEVICE_STATUS:
			message = new PSMessageDeviceStatus(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_ACK:
			message = new PSAckMessage(data, messageId);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_LOG:
			message = new PSLogMessage(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_JSON:
			message = new PSMessageJson(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_DOWNLINK_ACK:
			message = new DownlinkAcknowledgement(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_AUTHENTICATED:
			message = new PSMessageAuthenticated(messageId, data);
			break;
			
		case PSMessage.PSMESSAGE_TYPE_FULL_UPLINK:
			// Same class as the plain uplink case; only the messageType passed along differs.
			message = new PSUplink(data, messageId, messageType);
			break;

		// Codes with no case, such as 0x02 and 0x82, become PSGenericMessage with the raw data.
		default:
			//Default case for unknown message types
			message = new PSGenericMessage(messageId, PSMessage.NO_APPLICATION_ID, data, messageType);
			break;
		}
		
		return message;
	}

}
