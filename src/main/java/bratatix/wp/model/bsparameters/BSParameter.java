package bratatix.wp.model.bsparameters;

/**
 * A base station ("BS") or end device ("UT") parameter with its valid range. The value is null
 * while unknown.
 */
public class BSParameter {

	private int id;
	private String name;
	private String category;
	private long min;
	private long max;
	private String description;
	private Long value;

	public BSParameter(int id, String name, String category, long min, long max, String description) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.min = min;
		this.max = max;
		this.description = description;
	}

	public BSParameter(BSParameter other) {
		this(other.id, other.name, other.category, other.min, other.max, other.description);
		this.value = other.getValue();
	}

	/**
	 * True when the value is known and within min..max (inclusive).
	 */
	public boolean validateValue(Long value) {
		return value != null && value >= min && value <= max;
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

	public String getMinStr() {
		return Long.toString(min);
	}

	public String getMaxStr() {
		return Long.toString(max);
	}

	public synchronized Long getValue() {
		return value;
	}

	public synchronized String getValueString() {
		return value == null ? "Unknown" : value.toString();
	}

	public synchronized void setValue(Long value) {
		this.value = value;
	}
}
