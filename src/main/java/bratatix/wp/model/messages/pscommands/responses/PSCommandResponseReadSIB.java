/*
 * Rebuilds a UUSIB0, with an optional UUSIB1, by reading the response fields in wire order.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;

/**
 * Response to PSCommandReadSIB. Payload as PSCommandSetSIB0and1 writes it: SIB0, a sib1 present
 * byte and, if set, SIB1 with its neighbour cell channels.
 */
public class PSCommandResponseReadSIB extends PSCommandResponse {

	private UUSIB0 sib0;

	public PSCommandResponseReadSIB(int messageId, byte[] data) {
		super(messageId, data);
		ByteBuffer buffer = getPayloadBuffer();
		// The reads must keep wire order, since each getShort moves the buffer two bytes: the 8
		// SIB0 bytes precede the present flag.
		short frameDuration = buffer.getShort();
		short reserved = buffer.getShort();
		short evenRaMcs = buffer.getShort();
		short oddRaMcs = buffer.getShort();
		UUSIB1 sib1 = null;
		// Any nonzero flag means SIB1 follows; on 0, sib1 stays null.
		if (buffer.get() != 0) {
			short hopFirstCh = buffer.getShort();
			short hopChSpacing = buffer.getShort();
			short hopChNb = buffer.getShort();
			short nbNcell = buffer.getShort();
			// The mask keeps a raw count such as 0xFFFF as 65535 entries, not a negative size.
			short[] ncellCh = new short[nbNcell & 0xFFFF];
			for (int i = 0; i < ncellCh.length; i++) {
				ncellCh[i] = buffer.getShort();
			}
			sib1 = new UUSIB1(hopFirstCh, hopChSpacing, hopChNb, nbNcell, ncellCh);
		}
		sib0 = new UUSIB0(frameDuration, reserved, evenRaMcs, oddRaMcs, sib1);
	}

	public UUSIB0 getSib0() {
		return sib0;
	}
}
