package bratatix.wp.model.fpga;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An FPGA register whose 32-bit value is made of its fields' bit ranges.
 */
public class FPGARegister {

	private int index;
	private List<FPGARegisterField> fields;
	private List<FPGARegisterObserver> observers = new CopyOnWriteArrayList<>();

	public FPGARegister(int index, List<FPGARegisterField> fields) {
		this.index = index;
		this.fields = fields;
	}

	/** The register index on the wire. */
	public int getIndex() {
		return index;
	}

	public List<FPGARegisterField> getFields() {
		return fields;
	}

	public void addObserver(FPGARegisterObserver observer) {
		observers.add(observer);
	}

	/**
	 * The fields' values placed at their bit ranges; bits no field covers are 0.
	 */
	public int getAs32Bit() {
		int value = 0;
		for (FPGARegisterField field : fields) {
			value |= (field.getValue() & field.getMask()) << field.getLsb();
		}
		return value;
	}

	/**
	 * Sets every field from the value, then tells the observers.
	 */
	public void setFrom32Bit(int value) {
		for (FPGARegisterField field : fields) {
			field.setFrom32Bit(value);
		}
		for (FPGARegisterObserver observer : observers) {
			observer.registerChanged();
		}
	}
}
