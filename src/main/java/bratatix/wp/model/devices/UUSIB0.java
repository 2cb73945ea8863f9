/*
 * Holds four short values and an optional SIB1, all set in the constructor with no setters.
 */
package bratatix.wp.model.devices;

/**
 * System information block 0, optionally carrying a SIB1 (null when absent).
 */
public class UUSIB0 {

	/**
	 * The allowed choices for the even and odd values; this class does not check stored values
	 * against them.
	 */
	public static final Integer[] EVEN_RA_MCS_VALID_VALUES = {0, 2, 4, 6};
	public static final Integer[] ODD_RA_MCS_VALID_VALUES = {1, 3, 5, 7};

	private short frame_duration;
	private short reserved;
	private short even_ra_mcs;
	private short odd_ra_mcs;
	private UUSIB1 sib1;

	public UUSIB0(short frame_duration, short reserved, short even_ra_mcs, short odd_ra_mcs, UUSIB1 sib1) {
		this.frame_duration = frame_duration;
		this.reserved = reserved;
		this.even_ra_mcs = even_ra_mcs;
		this.odd_ra_mcs = odd_ra_mcs;
		this.sib1 = sib1;
	}

	public short getFrame_duration() {
		return frame_duration;
	}

	/**
	 * The second value on the wire; the screen sends -1.
	 */
	public short getReserved() {
		return reserved;
	}

	public short getEven_ra_mcs() {
		return even_ra_mcs;
	}

	public short getOdd_ra_mcs() {
		return odd_ra_mcs;
	}

	/**
	 * Presence is derived from sib1 alone, so there is no separate flag to keep in step.
	 */
	public boolean isSib1_present() {
		return sib1 != null;
	}

	public UUSIB1 getSib1() {
		return sib1;
	}
}
