/*
 * Lock and unlock choices, each mapped to the integer code that getValue returns.
 */
package bratatix.rfid.model;

public enum LOCK {
	
	LOCK(0),
	UNLOCK(1);
	
	
	private final int value;
	
	LOCK(int newValue){
		this.value = newValue;
	}
	
	public int getValue() {
		return this.value;
	}
	
}
