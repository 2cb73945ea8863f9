/*
 * Checks validation on the definitions a restarted DevicesController exposes. Every BS parameter
 * accepts exactly its min..max range. SDR values must be integers on the step grid. FPGA register
 * values and their fields agree in both directions. Schedule transfers refuse a window larger than
 * the interval.
 */
package bratatix.wp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.ScheduleTransferConfig;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.model.sdr.SDRParameter;

/**
 * The screens' rules on the definitions DevicesStorage starts with.
 */
public class ModelRulesTest {

	private DevicesController dc;

	@Before
	public void setUp() {
		dc = new DevicesController();
		dc.restart();
	}

	@Test
	public void outOfRangeValuesAreRefused() {
		assertFalse(DevicesStorage.getInstance().getBaseStation().getBsParameters("BS").isEmpty());
		assertFalse(DevicesStorage.getInstance().getBaseStation().getBsParameters("UT").isEmpty());
		for (BSParameter p : dc.getBSParameters()) {
			// Bounds are stored as decimal strings. min-1 and max+1 are the nearest values that
			// must be refused, and null is refused as well.
			long min = Long.parseLong(p.getMinStr()), max = Long.parseLong(p.getMaxStr());
			assertTrue(p.validateValue(min) && p.validateValue(max));
			assertFalse(p.validateValue(min - 1) || p.validateValue(max + 1) || p.validateValue(null));
		}

		// SDR values: integers within min..max on the step grid only
		SDRParameter s = dc.getSDRParameters().stream().filter(x -> !x.getStepStr().equals("1")).findFirst().get();
		int min = Integer.parseInt(s.getMinStr()), max = Integer.parseInt(s.getMaxStr());
		int step = Integer.parseInt(s.getStepStr());
		String before = s.getValueStr();
		for (String bad : Arrays.asList("" + (min - step), "" + (max + step), "" + (min + 1), "1.5", "x", "")) {
			dc.setSDRParameterValue(s.getId(), bad);
			// A refused value leaves the stored string as it was, and the bad input serves as the
			// failure message.
			assertEquals(bad, before, dc.getSDRParameterForId(s.getId()).getValueStr());
		}
		dc.setSDRParameterValue(s.getId(), "" + (min + step));
		assertEquals("" + (min + step), dc.getSDRParameterForId(s.getId()).getValueStr());
	}

	@Test
	public void registerValueAndFieldsAgree() {
		ArrayList<FPGARegister> regs = dc.getFpgaRegisters();
		int[] expected = new int[regs.size()];
		int[] told = {0};
		for (int i = 0; i < regs.size(); i++) {
			FPGARegister r = regs.get(i);
			r.addObserver(() -> told[0]++);
			for (FPGARegisterField f : r.getFields()) {
				// A field spans lsb..msb inclusive. For example, msb 7 and lsb 4 give width 4 and
				// full 0xF, which sits at 0xF0 in the register.
				int width = f.getMsb() - f.getLsb() + 1;
				// The shift is done in long so that width 32 gives 0xFFFFFFFF without overflow,
				// which is -1 as an int.
				int full = (int) ((1L << width) - 1);
				assertTrue(f.validateValue(full));
				// For a 32-bit field, full+1 overflows to 0, which is valid, so the over-range
				// check runs only for narrower fields.
				assertFalse(width < 32 && f.validateValue(full + 1));
				f.setValue(full);
				expected[i] |= full << f.getLsb();
			}
			// fields -> register value
			assertEquals(expected[i], r.getAs32Bit());
			// setFrom32Bit(0) must bring the register value back to 0.
			r.setFrom32Bit(0);
			assertEquals(0, r.getAs32Bit());
		}
		// Three bytes cannot be split into 4-byte register values, so the call is refused.
		assertFalse(dc.setAllFPGARegisters(new byte[3]));
		byte[] ones = new byte[4 * regs.size()];
		Arrays.fill(ones, (byte) 0xFF);
		// register value -> fields; bits no field covers are dropped
		assertTrue(dc.setAllFPGARegisters(ones));
		for (int i = 0; i < regs.size(); i++) {
			assertEquals(expected[i], regs.get(i).getAs32Bit());
			for (FPGARegisterField f : regs.get(i).getFields()) {
				assertEquals(expected[i] >>> f.getLsb() & (int) ((1L << (f.getMsb() - f.getLsb() + 1)) - 1), f.getValue());
			}
		}
		// Across field setValue, setFrom32Bit and the bulk load, the observer must be told exactly
		// twice per register.
		assertEquals(2 * regs.size(), told[0]);
	}

	@Test
	public void scheduleTransferBounds() {
		// Passing 2 and 2, or 1024 and 1024, is accepted. The pair 1 and 1 fails, and so do a
		// first value of 1025, a second value above the first, and 10 with 1.
		assertTrue(ScheduleTransferConfig.validateIntervalVsWindow(2, 2));
		assertTrue(ScheduleTransferConfig.validateIntervalVsWindow(1024, 1024));
		assertFalse(ScheduleTransferConfig.validateIntervalVsWindow(1, 1));
		assertFalse(ScheduleTransferConfig.validateIntervalVsWindow(1025, 2));
		assertFalse(ScheduleTransferConfig.validateIntervalVsWindow(10, 11));
		assertFalse(ScheduleTransferConfig.validateIntervalVsWindow(10, 1));

		byte[] uuid = "0123456789abcdef".getBytes();
		DevicesStorage.getInstance().addDevice(uuid);
		// Here the window comes before the interval. Window 11 over interval 10 is refused, and
		// window 5 in interval 10 is stored.
		assertFalse(dc.setScheduleTransferForDevice(uuid, (byte) 1, 11, 10));
		assertTrue(dc.setScheduleTransferForDevice(uuid, (byte) 1, 5, 10));
		ScheduleTransferConfig c = dc.getDeviceForId(uuid).getScheduleTransferConfig();
		assertEquals(10, c.getInterval());
		assertEquals(5, c.getWindow());
		// a later release replaces it and carries no interval or window
		assertTrue(dc.setScheduleTransferForDevice(uuid, (byte) 0, 0, 0));
		assertEquals(0, dc.getDeviceForId(uuid).getScheduleTransferConfig().getFlag());
	}
}
