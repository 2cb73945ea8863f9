/*
 * Parses a JSON message body, keeping the protocol version and replacing data with only the
 * payload bytes. getJsonObject then decodes those bytes as JSON text each time it is called.
 */
package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PSMessageJson extends PSMessage {

	private int protocolVersion;

	private static final int BYTES_FOR_HEADER_SIZE = 4;
	private static final int BYTES_FOR_PAYLOAD_SIZE = 4;

	public PSMessageJson(int messageId, byte[] data) {
		super(messageId, 0, data, PSMESSAGE_TYPE_JSON);
		
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			
			int headerSize = buffer.getInt();
			int payloadSize = buffer.getInt();
			this.protocolVersion = buffer.getInt();
			// Rejects a negative size or one larger than the whole body. A size that still runs
			// past the end fails at get below.
			if (payloadSize < 0 || payloadSize > buffer.capacity()) {
				throw new IllegalArgumentException();
			}
			// Overwrites the raw body set by the superclass, so getApplicationData and related
			// getters see only the payload.
			this.data = new byte[payloadSize];
			
			// Skip the size fields and the header to reach the payload
			buffer.position(BYTES_FOR_HEADER_SIZE + headerSize + BYTES_FOR_PAYLOAD_SIZE);
			// The payload is read from offset 8 + headerSize; for example, headerSize 4 gives
			// offset 12.
			buffer.get(this.data);

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
		
	}
	
	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		return null;
	}
	
	public JSONObject getJsonObject() {
		JSONParser jsonParser = new JSONParser();
		JSONObject root = null;
		try {
			// Uses the platform default charset. It returns null both for invalid JSON and for
			// JSON whose root is not an object, because the failed cast is caught too.
			root = (JSONObject) jsonParser.parse(new String(data));
		} catch (Exception e) {
			System.err.println("Error parsing JSON message");
		}
		return root;
	}

}
