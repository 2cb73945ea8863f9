/*
 * Sends one SDR parameter's id and its current value as a 6-byte little-endian payload.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.sdr.SDRParameter;

/**
 * Sets an SDR parameter. Payload: paramId u16 | value s32.
 */
public class PSCommandSDRSet extends PSCommand {

	private SDRParameter sdrParameter;

	public PSCommandSDRSet(PSCommandDelegate delegate, SDRParameter sdrParameter) {
		super(CMD_SDR_SET, delegate);
		this.sdrParameter = sdrParameter;
	}

	@Override
	protected byte[] getCommandPayload() {
		// The value is read from the SDRParameter when the payload is built, so a
		// setValuFromString change made before then is sent; the id is cut to 16 bits.
		return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) sdrParameter.getId())
				.putInt(sdrParameter.getValue()).array();
	}

	public SDRParameter getSdrParameter() {
		return sdrParameter;
	}

	@Override
	public String getContentString() {
		return sdrParameter.getName() + " = " + sdrParameter.getValueStr();
	}
}
