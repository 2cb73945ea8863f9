/*
 * Encodes each command with toBytes and compares the bytes after a seven-byte header with payloads
 * built in little-endian ByteBuffers, so each expected layout is spelled out field by field.
 * Commands get null delegates because nothing is sent. The last test gives a response to a command
 * directly and checks its delegate and status.
 */
package bratatix.wp.model.messages.pscommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.model.sdr.SDRParameter;

/**
 * Encodings of the commands that PSCommandBlacklistTest and PSCommandMulticastTest do not cover.
 */
public class PSCommandEncodingTest {

	/**
	 * Sixteen bytes, the id length used in the schedule transfer payloads.
	 */
	private static final byte[] UUID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Checks the header (msgId | 0x04 | cmdId | cmdType) and returns the payload. */
	private static byte[] payload(PSCommand cmd, int cmdType) {
		byte[] bytes = cmd.toBytes();
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The header is the message id as a short, the byte 0x04, the application id read
		// unsigned, then the command type. That makes seven bytes, which is where copyOfRange
		// starts the payload.
		assertEquals((short) cmd.getMessageId(), buffer.getShort());
		assertEquals(0x04, buffer.get());
		assertEquals(cmd.getApplicationId(), buffer.getShort() & 0xFFFF);
		assertEquals(cmdType, buffer.getShort());
		return Arrays.copyOfRange(bytes, 7, bytes.length);
	}

	@Test
	public void headerAndSimpleCommands() {
		PSCommand first = new PSCommandGetBaseChannel(null);
		PSCommand second = new PSCommandReadSIB(null);
		// Application ids rise by one from each command to the next one created.
		assertEquals(first.getApplicationId() + 1, second.getApplicationId());
		assertArrayEquals(new byte[0], payload(first, 0x02));
		assertArrayEquals(new byte[0], payload(second, 0x12));
		assertArrayEquals(new byte[0], payload(new PSCommandReadMulticastGroups(null), 0x03));
		assertArrayEquals(new byte[0], payload(new PSCommandReadBlacklistedChannels(null), 0x09));
		assertArrayEquals(new byte[0], payload(new PSCommandSetCurrentSettingsAsDefault(null), 0x15));
		// 9000 as a little-endian short is the bytes 0x28, 0x23.
		assertArrayEquals(le(2).putShort((short) 9000).array(), payload(new PSCommandSetBaseChannel(9000, null), 0x01));
		assertArrayEquals("AT+VER?".getBytes(), payload(new PSCommandATCommand("AT+VER?", null), 0x0c));
	}

	@Test
	public void runModeParameterAndSdr() {
		PSCommandRunMode get = new PSCommandRunMode(null, (byte) 0, 0);
		// With (byte) 0 and 0, the payload is two zero bytes and the run-mode text is empty. With
		// 1, the text reads STARTED or STOPPED according to the last argument.
		assertArrayEquals(new byte[] { 0, 0 }, payload(get, 0x0b));
		assertEquals("", get.getRunModeStr());
		assertArrayEquals(new byte[] { 1, 1 }, payload(new PSCommandRunMode(null, (byte) 1, 1), 0x0b));
		assertEquals("STARTED", new PSCommandRunMode(null, (byte) 1, 1).getRunModeStr());
		assertEquals("STOPPED", new PSCommandRunMode(null, (byte) 1, 0).getRunModeStr());

		BSParameter param = new BSParameter(0x0102, "p", "BS", 0, 1L << 40, "");
		// A read carries the byte 0 and then the id 0x0102 as 0x02, 0x01. A write uses the byte 1
		// and adds the value as a long, 11 bytes in all.
		assertArrayEquals(new byte[] { 0, 2, 1 }, payload(new PSCommandParameter(null, param, (byte) 0), 0x0f));
		param.setValue(1L << 33);
		assertArrayEquals(le(11).put((byte) 1).putShort((short) 0x0102).putLong(1L << 33).array(),
				payload(new PSCommandParameter(null, param, (byte) 1), 0x0f));

		SDRParameter sdr = new SDRParameter(7, "gain", "tx", -100, 100, 1, -20, "");
		// SDR set writes the id as a short and the signed value as an int, so -20 appears as EC FF
		// FF FF.
		assertArrayEquals(le(6).putShort((short) 7).putInt(-20).array(), payload(new PSCommandSDRSet(null, sdr), 0x10));
	}

	@Test
	public void fpgaSibAndScheduleTransfer() {
		FPGARegisterField field = new FPGARegisterField("f", 31, 0, 0x12345678, true, "");
		FPGARegister register = new FPGARegister(3, Arrays.asList(field));
		assertArrayEquals(new byte[] { 3 }, payload(new PSCommandFPGAReadRegisters(register, null), 0x0d));
		// The read sends only the register index, and the set adds the 32-bit value of the one
		// field covering bits 31..0.
		assertArrayEquals(le(5).put((byte) 3).putInt(0x12345678).array(),
				payload(new PSCommandFPGASetRegister(register, null), 0x0e));

		UUSIB0 sib0 = new UUSIB0((short) 2, (short) -1, (short) 4, (short) 5, null);
		// Without SIB1, the four shorts are followed by a 0 byte.
		assertArrayEquals(le(9).putShort((short) 2).putShort((short) -1).putShort((short) 4).putShort((short) 5)
				.put((byte) 0).array(), payload(new PSCommandSetSIB0and1(null, sib0), 0x11));
		UUSIB1 sib1 = new UUSIB1((short) 100, (short) 2, (short) 8, (short) 2, new short[] { 300, 400 });
		PSCommandSetSIB0and1 setSib = new PSCommandSetSIB0and1(null, new UUSIB0((short) 1, (short) -1, (short) 0, (short) 1, sib1));
		// With SIB1, that byte is 1, followed by four shorts and two channels: 9 + 8 + 4 = 21
		// bytes.
		assertArrayEquals(le(21).putShort((short) 1).putShort((short) -1).putShort((short) 0).putShort((short) 1)
				.put((byte) 1).putShort((short) 100).putShort((short) 2).putShort((short) 8).putShort((short) 2)
				.putShort((short) 300).putShort((short) 400).array(), payload(setSib, 0x11));

		// The payload is the 16-byte id, one byte, then 600 and 20 as shorts, giving 16 + 1 + 2 +
		// 2 = 21 bytes. The get carries only the id.
		assertArrayEquals(le(21).put(UUID).put((byte) 1).putShort((short) 600).putShort((short) 20).array(),
				payload(new PSCommandSetScheduleTransfer(null, UUID, (byte) 1, 600, 20), 0x13));
		assertArrayEquals(UUID, payload(new PSCommandGetScheduleTransfer(null, UUID), 0x14));
	}

	@Test
	public void responseReachesDelegate() {
		PSCommand[] told = new PSCommand[1];
		PSCommand cmd = new PSCommandGetBaseChannel(null);
		cmd.setDelegate(c -> told[0] = c);
		assertEquals("Sent", cmd.getStatusStr());
		// The status reads Sent before any response. This response turns it to Failed, yet the
		// delegate still receives the same command object.
		cmd.setResponse(new bratatix.wp.model.messages.pscommands.responses.PSCommandResponse(1,
				new byte[] { 0, 0, 2, 0, 1 }));
		assertSame(cmd, told[0]);
		assertEquals("Failed", cmd.getStatusStr());
	}
}
