/*
 * Decodes the multicast group table into a map from group id to device uuids, reading every group
 * in turn from one buffer.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import bratatix.wp.psconnection.PSConstants;

/**
 * Response to PSCommandReadMulticastGroups. Payload: count u16, then per group id u16 | devices
 * u16 | uuid 16 per device.
 */
public class PSCommandResponseReadMulticastGroups extends PSCommandResponse {

	private HashMap<Integer, ArrayList<byte[]>> multicastGroups = new HashMap<Integer, ArrayList<byte[]>>();

	public PSCommandResponseReadMulticastGroups(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		int groupsCount = buffer.getShort() & 0xFFFF;
		for (int i = 0; i < groupsCount; i++) {
			int groupId = buffer.getShort() & 0xFFFF;
			int devicesCount = buffer.getShort() & 0xFFFF;
			ArrayList<byte[]> devices = new ArrayList<byte[]>();
			// Each uuid gets its own array, so entries share no storage; a group with 0 devices
			// maps to an empty list.
			for (int j = 0; j < devicesCount; j++) {
				byte[] uuid = new byte[PSConstants.BYTES_FOR_UUID];
				buffer.get(uuid);
				devices.add(uuid);
			}
			// A repeated group id replaces the earlier device list instead of merging with it.
			multicastGroups.put(groupId, devices);
		}
	}

	/**
	 * Group id -> device uuids.
	 */
	public HashMap<Integer, ArrayList<byte[]>> getMulticastGroups() {
		return multicastGroups;
	}
}
