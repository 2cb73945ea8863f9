package bratatix.wp.model.fpga;

/**
 * Bits msb..lsb of a register. The value is held right-aligned: a field on bits 15..8 of
 * 0x00000A00 has value 0x0A.
 */
public class FPGARegisterField {

	private String name;
	private int msb;
	private int lsb;
	private int defaultValue;
	private boolean writable;
	private String description;
	private int value;

	public FPGARegisterField(String name, int msb, int lsb, int defaultValue, boolean writable, String description) {
		this.name = name;
		this.msb = msb;
		this.lsb = lsb;
		this.defaultValue = defaultValue;
		this.writable = writable;
		this.description = description;
		this.value = defaultValue;
	}

	/** Mask of the field width, right-aligned. */
	int getMask() {
		int width = msb - lsb + 1;
		return width >= 32 ? -1 : (1 << width) - 1;
	}

	/**
	 * True when the value fits the field width (read as unsigned).
	 */
	public boolean validateValue(int value) {
		return (value & ~getMask()) == 0;
	}

	/**
	 * Takes this field's bits from a whole register value.
	 */
	public synchronized void setFrom32Bit(int registerValue) {
		value = (registerValue >>> lsb) & getMask();
	}

	public synchronized int getValue() {
		return value;
	}

	public synchronized void setValue(int value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getMsb() {
		return msb;
	}

	public int getLsb() {
		return lsb;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public boolean isWritable() {
		return writable;
	}

	public String getDescription() {
		return description;
	}
}
