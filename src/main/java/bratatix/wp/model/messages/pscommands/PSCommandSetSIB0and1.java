package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;

/**
 * Writes SIB0 and, if it carries one, SIB1. Payload: frame_duration u16 | reserved u16 |
 * even_ra_mcs u16 | odd_ra_mcs u16 | sib1 present u8 | (sib1: hop_first_ch u16 | hop_ch_spacing
 * u16 | hop_ch_nb u16 | nb_ncell u16 | ncell_ch u16 per neighbour cell).
 */
public class PSCommandSetSIB0and1 extends PSCommand {

	private UUSIB0 sib0;

	public PSCommandSetSIB0and1(PSCommandDelegate delegate, UUSIB0 sib0) {
		super(CMD_SET_SIB0_AND_1, delegate);
		this.sib0 = sib0;
	}

	@Override
	protected byte[] getCommandPayload() {
		UUSIB1 sib1 = sib0.getSib1();
		int size = 9 + (sib1 != null ? 8 + 2 * sib1.getNcell_ch().length : 0);
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(sib0.getFrame_duration()).putShort(sib0.getReserved()).putShort(sib0.getEven_ra_mcs())
				.putShort(sib0.getOdd_ra_mcs()).put((byte) (sib0.isSib1_present() ? 1 : 0));
		if (sib1 != null) {
			buffer.putShort(sib1.getHop_first_ch()).putShort(sib1.getHop_ch_spacing()).putShort(sib1.getHop_ch_nb())
					.putShort(sib1.getNb_ncell());
			for (short channel : sib1.getNcell_ch()) {
				buffer.putShort(channel);
			}
		}
		return buffer.array();
	}

	@Override
	public String getContentString() {
		return sib0.isSib1_present() ? "SIB0 and SIB1" : "SIB0";
	}

	public UUSIB0 getSib0() {
		return sib0;
	}
}
