package bratatix.wp.model.messages.pscommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.DatatypeConverter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bratatix.testutil.StandInFixture;
import bratatix.wp.controller.TestModesManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.model.messages.pscommands.responses.*;
import bratatix.wp.model.sdr.SDRParameter;
import bratatix.wp.model.testmode.UUTestMode;

/**
 * Each command family sent through MessageController to the stand-in base station: the response
 * comes back to the command's delegate, and a get returns what a set stored.
 */
public class PSCommandRoundTripTest {

	private static final byte[] A = DatatypeConverter.parseHexBinary("00112233445566778899AABBCCDDEEFF");
	private static final byte[] B = DatatypeConverter.parseHexBinary("FFEEDDCCBBAA99887766554433221100");
	private static StandInFixture f;

	@BeforeClass
	public static void connect() throws Exception {
		f = new StandInFixture();
	}

	@AfterClass
	public static void disconnect() {
		f.close();
	}

	/** Sends the command and waits until its delegate is told of the response. */
	private static PSCommandResponse send(PSCommand cmd) {
		AtomicBoolean told = new AtomicBoolean();
		// The flag is set only when the delegate gets this very command, so a response to another
		// command cannot end the wait.
		cmd.setDelegate(c -> told.set(c == cmd));
		f.messages.sendMessage(cmd);
		StandInFixture.await(told::get, StandInFixture.TIMEOUT);
		// await throws on time-out, so the response is read only after the delegate has run.
		return cmd.getResponse();
	}

	private static PSCommandResponse ok(PSCommand cmd) {
		PSCommandResponse response = send(cmd);
		assertTrue(cmd.getTypeString(), response.isSuccess());
		assertEquals("Success", cmd.getStatusStr());
		return response;
	}

	@Test
	public void baseChannelAndBlacklist() {
		ok(new PSCommandSetBaseChannel(9000, null));
		// The get after the set returns the 9000 just stored.
		assertEquals(9000, ((PSCommandResponseGetBaseChannel) ok(new PSCommandGetBaseChannel(null))).getBaseChannel());
		ok(new PSCommandSetBlacklistedChannels(new int[] { 1400, 1500 }, null));
		ok(new PSCommandBlacklistChannels(new int[] { 1600 }, null));
		ok(new PSCommandRemoveBlacklistChannel(new int[] { 1400 }, null));
		// Setting {1400, 1500}, adding 1600 and removing 1400 leaves 1500 and 1600, in that order.
		assertArrayEquals(new int[] { 1500, 1600 },
				((PSCommandResponseReadBlacklistedChannels) ok(new PSCommandReadBlacklistedChannels(null))).getChannels());
	}

	@Test
	public void multicastGroups() {
		HashMap<Short, List<byte[]>> groups = new HashMap<>();
		groups.put((short) 40000, Arrays.asList(A));
		ok(new PSCommandSetMulticastGroups(groups, null));
		// The same map is refilled before each send: set group 40000 to A, add B, remove A, which
		// leaves only B. (short) 40000 is negative in Java, yet the read gives the key 40000.
		groups.put((short) 40000, Arrays.asList(B));
		ok(new PSCommandAddDevicesToMulticastGroup(groups, null));
		groups.put((short) 40000, Arrays.asList(A));
		ok(new PSCommandRemoveDevicesFromMulticastGroup(groups, null));
		HashMap<Integer, ArrayList<byte[]>> read = ((PSCommandResponseReadMulticastGroups) ok(
				new PSCommandReadMulticastGroups(null))).getMulticastGroups();
		assertEquals(Set.of(40000), read.keySet());
		assertEquals(1, read.get(40000).size());
		assertArrayEquals(B, read.get(40000).get(0));
	}

	@Test
	public void runModeAndTestModes() {
		TestModesManager manager = TestModesManager.getInstance();
		manager.setMessageController(f.messages);
		manager.refreshTestModes();
		StandInFixture.await(() -> !manager.getTestModes().isEmpty(), StandInFixture.TIMEOUT);
		UUTestMode testMode = manager.getTestModes().get(0);
		PSCommandRunMode set = new PSCommandRunMode(null, (byte) 1, testMode.getRunMode());
		ok(set);
		// After a set, the run-mode text is the chosen mode's name, while a get leaves it empty.
		assertEquals(testMode.getName(), set.getRunModeStr());
		PSCommandRunMode get = new PSCommandRunMode(null, (byte) 0, 0);
		assertEquals(testMode.getRunMode(), ((PSCommandResponseRunMode) ok(get)).getMode());
		assertEquals("", get.getRunModeStr());
		ok(new PSCommandRunMode(null, (byte) 1, 0));
	}

	@Test
	public void parametersSdrAtAndDefaults() {
		BSParameter param = new BSParameter(2, "p", "BS", 0, 1000, "");
		param.setValue(555L);
		ok(new PSCommandParameter(null, param, (byte) 1));
		// Operation 1 writes 555 to parameter 2, and operation 0 reads it back.
		assertEquals(555L, ((PSCommandResponseBSParameter) ok(new PSCommandParameter(null, param, (byte) 0))).getValue());
		ok(new PSCommandSDRSet(null, new SDRParameter(1, "s", "tx", 0, 100, 1, 42, "")));
		assertEquals(Integer.valueOf(42), f.standIn.getSdrValue(1));
		// A failure without payload must still reach the delegate.
		PSCommand unknown = new PSCommandSDRSet(null, new SDRParameter(999, "x", "tx", 0, 1, 1, 0, ""));
		// Id 999 gets a failed response, and send still returns once the delegate has been told.
		assertFalse(send(unknown).isSuccess());
		assertEquals("Failed", unknown.getStatusStr());
		ok(new PSCommandATCommand("AT+VER?", null));
		ok(new PSCommandSetCurrentSettingsAsDefault(null));
	}

	@Test
	public void fpgaRegisters() {
		FPGARegister register = new FPGARegister(1,
				Arrays.asList(new FPGARegisterField("f", 31, 0, 0x11223344, true, "")));
		// The set answers with its own response class. The read returns the register index and
		// four content bytes, which decode little-endian to 0x11223344.
		assertTrue(ok(new PSCommandFPGASetRegister(register, null)) instanceof PSCommandResponseFPGASetRegister);
		PSCommandResponseFPGAReadRegister read = (PSCommandResponseFPGAReadRegister) ok(
				new PSCommandFPGAReadRegisters(register, null));
		assertEquals(1, read.getRegisterIdx());
		assertEquals(0x11223344, ByteBuffer.wrap(read.getRegisterContent()).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	@Test
	public void sibAndScheduleTransfer() {
		UUSIB1 sib1 = new UUSIB1((short) 100, (short) 2, (short) 8, (short) 1, new short[] { 300 });
		ok(new PSCommandSetSIB0and1(null, new UUSIB0((short) 2, (short) -1, (short) 4, (short) 5, sib1)));
		UUSIB0 read = ((PSCommandResponseReadSIB) ok(new PSCommandReadSIB(null))).getSib0();
		// The read rebuilds SIB0 together with its nested SIB1, so values from both levels are
		// checked.
		assertEquals(5, read.getOdd_ra_mcs());
		assertEquals(2, read.getSib1().getHop_ch_spacing());
		assertArrayEquals(new short[] { 300 }, read.getSib1().getNcell_ch());

		// The device joins first so the schedule transfer has a known target. The get then returns
		// the id, flag, interval 600 and window 20 that the set stored.
		f.standIn.handleLine("join " + DatatypeConverter.printHexBinary(A));
		ok(new PSCommandSetScheduleTransfer(null, A, (byte) 1, 600, 20));
		PSCommandResponseGetScheduleTransfer st = (PSCommandResponseGetScheduleTransfer) ok(
				new PSCommandGetScheduleTransfer(null, A));
		assertArrayEquals(A, st.getDeviceUuid());
		assertEquals(1, st.getFlag());
		assertEquals(600, st.getInterval());
		assertEquals(20, st.getWindow());
	}
}
