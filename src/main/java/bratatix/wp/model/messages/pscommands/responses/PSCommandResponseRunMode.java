package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bratatix.wp.model.testmode.UUTestMode;

/**
 * Response to PSCommandRunMode. Payload: mode u8 | count u8 | per test mode: mode u8 | len u8 |
 * ASCII name.
 */
public class PSCommandResponseRunMode extends PSCommandResponse {

	private int mode;
	private List<UUTestMode> testModes = new ArrayList<UUTestMode>();

	public PSCommandResponseRunMode(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		mode = buffer.get() & 0xFF;
		int count = buffer.get() & 0xFF;
		for (int i = 0; i < count; i++) {
			int testMode = buffer.get() & 0xFF;
			byte[] name = new byte[buffer.get() & 0xFF];
			buffer.get(name);
			testModes.add(new UUTestMode(testMode, new String(name, StandardCharsets.US_ASCII)));
		}
	}

	/**
	 * The run mode the base station is in.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * The test modes the base station offers.
	 */
	public List<UUTestMode> getTestModes() {
		return testModes;
	}
}
