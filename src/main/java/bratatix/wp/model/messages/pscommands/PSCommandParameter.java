package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.bsparameters.BSParameter;

/**
 * Gets or sets a base station parameter. Payload: set u8 (0 get, 1 set) | paramId u16 | value
 * s64 (set only).
 */
public class PSCommandParameter extends PSCommand {

	private BSParameter parameter;
	private byte set;

	public PSCommandParameter(PSCommandDelegate delegate, BSParameter parameter, byte set) {
		super(CMD_PARAMETER, delegate);
		this.parameter = parameter;
		this.set = set;
	}

	@Override
	protected byte[] getCommandPayload() {
		ByteBuffer buffer = ByteBuffer.allocate(isSet() ? 11 : 3).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(set).putShort((short) parameter.getId());
		if (isSet()) {
			buffer.putLong(parameter.getValue());
		}
		return buffer.array();
	}

	public boolean isSet() {
		return set == 1;
	}

	public boolean isGet() {
		return set == 0;
	}

	/**
	 * The value a set sends (null for a get).
	 */
	public Long getLongValue() {
		return parameter.getValue();
	}

	@Override
	public String getContentString() {
		return parameter.getName() + (isSet() ? " = " + parameter.getValue() : "");
	}
}
