/*
 * Builds raw response data by hand and checks which response class the factory returns for each
 * command type and what that class decodes from the payload. Each case writes a little-endian
 * header of application id 0xFFFF, command type and status byte, appends a payload, and parses it.
 * One case goes through the message factory instead, to show that a message of type 0x84 reaches
 * this parser. A second test pins down that a failed status yields the plain base class and that a
 * short or inconsistent payload throws IllegalArgumentException.
 */
package bratatix.wp.model.messages.pscommands.responses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.messages.PSMessageFactory;

/**
 * Parsing of the command responses, picked by command type.
 */
public class PSCommandResponseFactoryTest {

	/**
	 * Sixteen distinct bytes used as a device id in the multicast and schedule-transfer payloads,
	 * so a byte-for-byte compare shows both order and length survived parsing.
	 */
	private static final byte[] UUID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	/** Data of a response: cmdId 0xFFFF | cmdType | status | payload. */
	private static ByteBuffer data(int cmdType, int status, int payloadSize) {
		// The buffer is 5 header bytes plus the payload, and it is left positioned after the
		// status byte so callers chain the payload puts. (short) 0xFFFF writes the bytes FF FF.
		return ByteBuffer.allocate(5 + payloadSize).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0xFFFF)
				.putShort((short) cmdType).put((byte) status);
	}

	private static PSCommandResponse parse(ByteBuffer data) {
		// array() returns the whole backing array whatever the position, so every parse sees
		// exactly the 5 + payloadSize bytes. Message id 9 and type 0x84 are passed as they would
		// come from a message header.
		return new PSCommandResponseFactory().createCommandResponseFromData((short) 9, (byte) 0x84, data.array());
	}

	@Test
	public void responsesByCommandType() {
		// Through the message factory: msgId | 0x84 | data
		byte[] message = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 9).put((byte) 0x84)
				.put(data(0x02, 0, 2).putShort((short) 40000).array()).array();
		// 10 bytes = 2 for the message id, 1 for the type, and 7 of response data (5 header + 2
		// payload). The 40000 is written as the short -25536, so the expected 40000 shows the
		// channel is read unsigned.
		PSCommandResponseGetBaseChannel channel = (PSCommandResponseGetBaseChannel) new PSMessageFactory()
				.createMessageFromBytes(message);
		assertEquals(40000, channel.getBaseChannel());
		// The header's FF FF must come back as 65535 rather than -1, so the application id is read
		// unsigned as well.
		assertEquals(0xFFFF, channel.getApplicationId());
		assertTrue(channel.isSuccess());

		// A count of 2 followed by two 2-byte channels fills the 6 payload bytes exactly.
		int[] channels = ((PSCommandResponseReadBlacklistedChannels) parse(
				data(0x09, 0, 6).putShort((short) 2).putShort((short) 1400).putShort((short) 9000))).getChannels();
		assertArrayEquals(new int[] { 1400, 9000 }, channels);

		// 26 bytes = count 2, then group 0xFFFF with 1 device (2 + 2 + 16), then group 5 with 0
		// devices (2 + 2). The key 65535 shows group ids are read unsigned, and group 5 must still
		// appear with an empty list.
		PSCommandResponseReadMulticastGroups groups = (PSCommandResponseReadMulticastGroups) parse(
				data(0x03, 0, 26).putShort((short) 2).putShort((short) 0xFFFF).putShort((short) 1).put(UUID)
						.putShort((short) 5).putShort((short) 0));
		assertArrayEquals(UUID, groups.getMulticastGroups().get(65535).get(0));
		assertTrue(groups.getMulticastGroups().get(5).isEmpty());

		// 9 bytes = mode 2, one test mode, its run mode 2, name length 5, then the 5 name bytes.
		PSCommandResponseRunMode runMode = (PSCommandResponseRunMode) parse(
				data(0x0b, 0, 9).put((byte) 2).put((byte) 1).put((byte) 2).put((byte) 5).put("TXCW1".getBytes()));
		assertEquals(2, runMode.getMode());
		assertEquals(2, runMode.getTestModes().get(0).getRunMode());
		assertEquals("TXCW1", runMode.getTestModes().get(0).getName());

		// An index byte of 0xFF comes back as -1, so the index is signed. The content is every
		// byte after it, 8 here.
		PSCommandResponseFPGAReadRegister read = (PSCommandResponseFPGAReadRegister) parse(
				data(0x0d, 0, 9).put((byte) 0xFF).putInt(1).putInt(2));
		assertEquals(-1, read.getRegisterIdx());
		assertEquals(8, read.getRegisterContent().length);
		// Type 0x0e returns the set-register subclass of the read-register response. The content
		// keeps the little-endian bytes as received: 78 56 34 12 for 0x12345678.
		PSCommandResponseFPGAReadRegister set = (PSCommandResponseFPGAReadRegister) parse(
				data(0x0e, 0, 5).put((byte) 3).putInt(0x12345678));
		assertTrue(set instanceof PSCommandResponseFPGASetRegister);
		assertEquals(3, set.getRegisterIdx());
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, set.getRegisterContent());

		// 10 bytes = a 2-byte parameter id of 1 and an 8-byte signed value of -5.
		assertEquals(-5L, ((PSCommandResponseBSParameter) parse(data(0x0f, 0, 10).putShort((short) 1).putLong(-5)))
				.getValue());

		// 21 bytes = four 2-byte SIB0 fields (8), a flag byte of 1 (1), then six 2-byte SIB1
		// values (12). The count of 2 before 11 and 12 matches the two channels checked below.
		UUSIB0 sib0 = ((PSCommandResponseReadSIB) parse(data(0x12, 0, 21).putShort((short) 3).putShort((short) -1)
				.putShort((short) 2).putShort((short) 7).put((byte) 1).putShort((short) 100).putShort((short) 4)
				.putShort((short) 8).putShort((short) 2).putShort((short) 11).putShort((short) 12))).getSib0();
		assertEquals(3, sib0.getFrame_duration());
		assertEquals(7, sib0.getOdd_ra_mcs());
		assertEquals(4, sib0.getSib1().getHop_ch_spacing());
		assertArrayEquals(new short[] { 11, 12 }, sib0.getSib1().getNcell_ch());
		// Nine zero bytes give SIB0 alone with a zero flag, and no SIB1 is built.
		assertNull(((PSCommandResponseReadSIB) parse(data(0x12, 0, 9).put(new byte[9]))).getSib0().getSib1());

		// 21 bytes = 16-byte device id, flag 1, interval 1000 and window 30.
		PSCommandResponseGetScheduleTransfer st = (PSCommandResponseGetScheduleTransfer) parse(
				data(0x14, 0, 21).put(UUID).put((byte) 1).putShort((short) 1000).putShort((short) 30));
		assertArrayEquals(UUID, st.getDeviceUuid());
		assertEquals(1, st.getFlag());
		assertEquals(1000, st.getInterval());
		assertEquals(30, st.getWindow());

		// A type with no dedicated class comes back as the base class itself, not as a subclass.
		assertSame(PSCommandResponse.class, parse(data(0x01, 0, 0)).getClass());
	}

	@Test
	public void failedAndMalformedResponses() {
		// A failure carries no payload and must still reach the command.
		PSCommandResponse failed = parse(data(0x02, 3, 0));
		// Status 3 on type 0x02 still gives the base class and does not parse a base channel from
		// the empty payload.
		assertSame(PSCommandResponse.class, failed.getClass());
		assertFalse(failed.isSuccess());
		// Three bad inputs: a base channel with 1 payload byte where it needs 2, a blacklist count
		// of 3 with no channels, and 4 bytes, which is shorter than the 5-byte header.
		for (ByteBuffer bad : new ByteBuffer[] { data(0x02, 0, 1).put((byte) 1), data(0x09, 0, 2).putShort((short) 3),
				ByteBuffer.allocate(4) }) {
			try {
				parse(bad);
				// fail throws AssertionError, which the catch below does not take, so a parse that
				// succeeds fails the test.
				fail("parsed " + bad);
			} catch (IllegalArgumentException e) {
				// expected: the message processor drops it
			}
		}
	}
}
