/*
 * Checks the bytes that toBytes produces for three blacklist commands, reading them as
 * little-endian. The header must hold 4 at offset 2 and the expected command type at offsets 5 and
 * 6. From offset 7 on comes the payload: a 16-bit channel count followed by one 16-bit value per
 * channel. Empty-channel cases check both header and payload, while the four-channel case checks
 * the payload only.
 */
package bratatix.wp.test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandBlacklistChannels;
import bratatix.wp.model.messages.pscommands.PSCommandRemoveBlacklistChannel;
import bratatix.wp.model.messages.pscommands.PSCommandSetBlacklistedChannels;

public class PSCommandBlacklistTest extends TestCase {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	/**
	 * The header is read as a short at offsets 0–1, a byte at offset 2 that must equal 4, a short
	 * at 3–4 and the command type at 5–6, after which the remaining bytes are compared with
	 * expectedData.
	 */
	public void doTestCommandBlacklistFormat(PSCommand cmd, byte[] expectedData, short expectedCmdType) {

		byte[] msgBytes = cmd.toBytes();
		ByteBuffer buffer = ByteBuffer.wrap(msgBytes).order(ByteOrder.LITTLE_ENDIAN);
		
		// Skip first header field
		buffer.getShort();
		assertEquals((byte) 4, buffer.get());
		
		// Skip next header field
		buffer.getShort();
		
		short cmdType = buffer.getShort();
		assertEquals(expectedCmdType, cmdType);

		// Compare data
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}
	
	@Test
	public void testSetBlacklistChannelsFormatNoChannels() {
		
		int[] channels = new int[] {};
		
		PSCommandSetBlacklistedChannels cmd = new PSCommandSetBlacklistedChannels(channels, null);
		// An empty list encodes as count 0, which is two zero bytes.
		byte[] expectedData = new byte[2]; // only channel count
		// 0x0a is 10.
		short expectedCmdType = 0x0a;

		doTestCommandBlacklistFormat(cmd, expectedData, expectedCmdType);
	}
	
	@Test
	public void testBlacklistChannelsFormatNoChannels() {
		
		int[] channels = new int[] {};

		PSCommandBlacklistChannels cmd = new PSCommandBlacklistChannels(channels, null);
		byte[] expectedData = new byte[2]; // only channel count
		short expectedCmdType = 0x07;

		doTestCommandBlacklistFormat(cmd, expectedData, expectedCmdType);
	}
	
	@Test
	public void testRemoveBlacklistChannelsFormatNoChannels() {
		
		int[] channels = new int[] {};

		PSCommandRemoveBlacklistChannel cmd = new PSCommandRemoveBlacklistChannel(channels, null);
		byte[] expectedData = new byte[2]; // only channel count
		short expectedCmdType = 0x08;

		doTestCommandBlacklistFormat(cmd, expectedData, expectedCmdType);
	}	
	

	@Test
	public void testSetBlacklistChannels() {
		
		int[] channels = new int[] {2000, 2010, 2020, 2030};

		PSCommandSetBlacklistedChannels cmd = new PSCommandSetBlacklistedChannels(channels, null);
	
		// 2 bytes of count plus 2 per channel: 2 + 2*4 = 10 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(2 + (2*channels.length));
		buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		//channels count
		buffer.putShort((short) channels.length);
		
		for (int channel: channels) {
			// For example, 2000 is 0x07D0 and is written as D0 07.
			buffer.putShort((short) channel);
		}
		
		byte[] expectedData = buffer.array();
		byte[] msgBytes = cmd.toBytes();
		// Only the payload is compared here; the header is not checked.
		byte[] cmdBytes = Arrays.copyOfRange(msgBytes, 7, msgBytes.length);
		Assert.assertArrayEquals(expectedData, cmdBytes);
	}
}
