/*
 * Checks the bytes that toBytes produces for three multicast group commands, reading them as
 * little-endian. The payload starts at offset 7 with a 16-bit group count; each group then has a
 * 16-bit id, a 16-bit device count and 16 bytes per device. The empty-map tests also check the
 * header: 4 at offset 2, and command types 6, 4 and 5 at offsets 5 and 6. The one-group and
 * two-group tests build the expected payload with ByteBuffer and compare it byte for byte.
 */
package bratatix.wp.test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import bratatix.wp.model.messages.pscommands.PSCommandAddDevicesToMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveDevicesFromMulticastGroup;
import bratatix.wp.model.messages.pscommands.PSCommandSetMulticastGroups;

public class PSCommandMulticastTest extends TestCase {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSetMulticastGroupsFormatNoGroups() {
		// An empty map gives a payload that holds only a zero group count, which is two zero
		// bytes.
		HashMap<Short, List<byte[]>> multicastGroups = new HashMap<Short, List<byte[]>>();
		PSCommandSetMulticastGroups cmd = new PSCommandSetMulticastGroups(multicastGroups, null);
		byte[] msgBytes = cmd.toBytes();
		byte[] expectedData = new byte[2];

		ByteBuffer buffer = ByteBuffer.wrap(msgBytes).order(ByteOrder.LITTLE_ENDIAN);

		// Skip first header field
		buffer.getShort();
		assertEquals((byte) 4, buffer.get());

		// Skip next header field
		buffer.getShort();

		short cmdType = buffer.getShort();
		// 6 is the command type for setting groups.
		assertEquals((short) 6, cmdType);

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}

	@Test
	public void testSetMulticastGroupsOneGroup() {
		// LinkedHashMap iterates in insertion order, the same order in which expectedData is
		// built.
		HashMap<Short, List<byte[]>> multicastGroups = new LinkedHashMap<Short, List<byte[]>>();
		// Each device entry is 16 bytes, the same as BYTES_FOR_UUID.
		byte[] ed1 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 4, 3, 2, 1 };
		byte[] ed2 = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

		List<byte[]> eds = new ArrayList<byte[]>();
		eds.add(ed1);
		eds.add(ed2);

		Short groupId = 128;
		multicastGroups.put(groupId, eds);

		PSCommandSetMulticastGroups cmd = new PSCommandSetMulticastGroups(multicastGroups, null);
		byte[] msgBytes = cmd.toBytes();

		// 2 count + 2 id + 2 device count + 2 × 16 device bytes = 38.
		byte[] expectedData = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) multicastGroups.size()).putShort(groupId).putShort((short) eds.size()).put(ed1)
				.put(ed2).array();

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}

	@Test
	public void testSetMulticastGroupsTwoGroups() {
		HashMap<Short, List<byte[]>> multicastGroups = new LinkedHashMap<Short, List<byte[]>>();
		byte[] ed1 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 4, 3, 2, 1 };
		byte[] ed2 = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

		List<byte[]> eds = new ArrayList<byte[]>();
		eds.add(ed1);
		eds.add(ed2);

		Short groupId = 128;
		multicastGroups.put(groupId, eds);

		// 128 + 29 = 157.
		Short groupId2 = 128 + 29;
		List<byte[]> eds2 = new ArrayList<byte[]>();
		eds2.add(ed2);
		multicastGroups.put(groupId2, eds2);

		PSCommandSetMulticastGroups cmd = new PSCommandSetMulticastGroups(multicastGroups, null);
		byte[] msgBytes = cmd.toBytes();

		// 38 for the first group plus 2 id + 2 count + 16 device bytes for the second = 58.
		byte[] expectedData = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) multicastGroups.size()).putShort(groupId).putShort((short) eds.size()).put(ed1)
				.put(ed2).putShort(groupId2).putShort((short) eds2.size()).put(ed2).array();

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}

	@Test
	public void testAddMulticastGroupsFormatNoGroups() {
		HashMap<Short, List<byte[]>> multicastGroups = new HashMap<Short, List<byte[]>>();
		PSCommandAddDevicesToMulticastGroup cmd = new PSCommandAddDevicesToMulticastGroup(multicastGroups, null);
		byte[] msgBytes = cmd.toBytes();
		byte[] expectedData = new byte[2];

		ByteBuffer buffer = ByteBuffer.wrap(msgBytes).order(ByteOrder.LITTLE_ENDIAN);

		// Skip first header field
		buffer.getShort();
		assertEquals((byte) 4, buffer.get());

		// Skip next header field
		buffer.getShort();

		short cmdType = buffer.getShort();
		// 4 is the command type for adding devices.
		assertEquals((short) 4, cmdType);

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}

	@Test
	public void testRemoveMulticastGroupsFormatNoGroups() {
		HashMap<Short, List<byte[]>> multicastGroups = new HashMap<Short, List<byte[]>>();
		PSCommandRemoveDevicesFromMulticastGroup cmd = new PSCommandRemoveDevicesFromMulticastGroup(multicastGroups, null);
		byte[] msgBytes = cmd.toBytes();
		byte[] expectedData = new byte[2];

		ByteBuffer buffer = ByteBuffer.wrap(msgBytes).order(ByteOrder.LITTLE_ENDIAN);

		// Skip first header field
		buffer.getShort();
		assertEquals((byte) 4, buffer.get());

		// Skip next header field
		buffer.getShort();

		short cmdType = buffer.getShort();
		// 5 is the command type for removing devices.
		assertEquals((short) 5, cmdType);

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}
}
