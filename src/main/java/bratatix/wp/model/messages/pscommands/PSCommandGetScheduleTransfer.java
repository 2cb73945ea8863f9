package bratatix.wp.model.messages.pscommands;

import javax.xml.bind.DatatypeConverter;

/**
 * Asks for the schedule transfer of an end device. Payload: uuid 16.
 */
public class PSCommandGetScheduleTransfer extends PSCommand {

	private byte[] deviceUuid;

	public PSCommandGetScheduleTransfer(PSCommandDelegate delegate, byte[] deviceUuid) {
		super(CMD_GET_SCHEDULE_TRANSFER, delegate);
		this.deviceUuid = deviceUuid;
	}

	@Override
	protected byte[] getCommandPayload() {
		return deviceUuid;
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(deviceUuid);
	}
}
