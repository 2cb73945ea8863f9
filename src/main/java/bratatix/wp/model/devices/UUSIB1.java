/*
 * Holds SIB1's hopping and neighbour channel values, all set in the constructor with no setters.
 */
package bratatix.wp.model.devices;

/**
 * System information block 1: frequency hopping and neighbour cell channels.
 */
public class UUSIB1 {

	private short hop_first_ch;
	private short hop_ch_spacing;
	private short hop_ch_nb;
	/**
	 * nb_ncell is stored separately from the array length, and nothing here ties the two together.
	 */
	private short nb_ncell;
	private short[] ncell_ch;

	public UUSIB1(short hop_first_ch, short hop_ch_spacing, short hop_ch_nb, short nb_ncell, short[] ncell_ch) {
		this.hop_first_ch = hop_first_ch;
		this.hop_ch_spacing = hop_ch_spacing;
		this.hop_ch_nb = hop_ch_nb;
		this.nb_ncell = nb_ncell;
		this.ncell_ch = ncell_ch;
	}

	public short getHop_first_ch() {
		return hop_first_ch;
	}

	public short getHop_ch_spacing() {
		return hop_ch_spacing;
	}

	public short getHop_ch_nb() {
		return hop_ch_nb;
	}

	public short getNb_ncell() {
		return nb_ncell;
	}

	public short[] getNcell_ch() {
		// Returns the stored array itself, so a caller's changes to it show through this object.
		return ncell_ch;
	}
}
