package bratatix.wp.model.sdr;

/**
 * An SDR parameter of category tx, rx_in or rx_out. Valid values are integers within min..max
 * on the grid min + k * step.
 */
public class SDRParameter {

	private int id;
	private String name;
	private String category;
	private int min;
	private int max;
	private int step;
	private int defaultValue;
	private int value;
	private String description;

	public SDRParameter(int id, String name, String category, int min, int max, int step, int defaultValue,
			String description) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.min = min;
		this.max = max;
		this.step = step;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.description = description;
	}

	/**
	 * Sets the value if the text is a valid value; returns false and keeps the value otherwise.
	 */
	public synchronized boolean setValuFromString(String text) {
		int newValue;
		try {
			newValue = Integer.parseInt(text.trim());
		} catch (Exception e) {
			return false;
		}
		boolean valid = newValue >= min && newValue <= max && (newValue - min) % step == 0;
		if (valid) {
			value = newValue;
		}
		return valid;
	}

	/** The parameter id on the wire. */
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public synchronized int getValue() {
		return value;
	}

	public String getMinStr() {
		return Integer.toString(min);
	}

	public String getMaxStr() {
		return Integer.toString(max);
	}

	public String getStepStr() {
		return Integer.toString(step);
	}

	public String getDefaultStr() {
		return Integer.toString(defaultValue);
	}

	public synchronized String getValueStr() {
		return Integer.toString(value);
	}
}
