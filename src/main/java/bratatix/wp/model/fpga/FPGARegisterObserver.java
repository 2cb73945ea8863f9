package bratatix.wp.model.fpga;

/**
 * Told when a register gets a new value.
 */
public interface FPGARegisterObserver {

	void registerChanged();
}
