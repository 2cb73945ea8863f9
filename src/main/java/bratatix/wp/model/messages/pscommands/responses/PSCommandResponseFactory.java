package bratatix.wp.model.messages.pscommands.responses;

import java.nio.BufferUnderflowException;

import bratatix.wp.model.messages.pscommands.PSCommand;

/**
 * Builds the response class that matches the command type of a command response.
 */
public class PSCommandResponseFactory {

	/**
	 * A failed response, or one to a command whose response has no payload, becomes a plain
	 * PSCommandResponse.
	 * 
	 * @param messageType
	 *            The message type (always 0x84 here).
	 * @throws IllegalArgumentException
	 *             if the data is too short for its command type.
	 */
	public PSCommandResponse createCommandResponseFromData(short messageId, byte messageType, byte[] data)
			throws IllegalArgumentException {
		PSCommandResponse plain = new PSCommandResponse(messageId, data);
		if (!plain.isSuccess()) {
			return plain;
		}
		try {
			switch (PSCommandResponse.readCommandType(data)) {
			case PSCommand.CMD_GET_BASE_CHANNEL:
				return new PSCommandResponseGetBaseChannel(messageId, data);
			case PSCommand.CMD_READ_MULTICAST_GROUPS:
				return new PSCommandResponseReadMulticastGroups(messageId, data);
			case PSCommand.CMD_READ_BLACKLISTED_CHANNELS:
				return new PSCommandResponseReadBlacklistedChannels(messageId, data);
			case PSCommand.CMD_RUN_MODE:
				return new PSCommandResponseRunMode(messageId, data);
			case PSCommand.CMD_FPGA_READ_REGISTERS:
				return new PSCommandResponseFPGAReadRegister(messageId, data);
			case PSCommand.CMD_FPGA_SET_REGISTER:
				return new PSCommandResponseFPGASetRegister(messageId, data);
			case PSCommand.CMD_PARAMETER:
				return new PSCommandResponseBSParameter(messageId, data);
			case PSCommand.CMD_READ_SIB:
				return new PSCommandResponseReadSIB(messageId, data);
			case PSCommand.CMD_GET_SCHEDULE_TRANSFER:
				return new PSCommandResponseGetScheduleTransfer(messageId, data);
			default:
				return plain;
			}
		} catch (BufferUnderflowException e) {
			throw new IllegalArgumentException("Command response too short for its type", e);
		}
	}
}
