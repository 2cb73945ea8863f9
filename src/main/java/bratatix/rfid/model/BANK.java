/*
 * Memory bank selectors for tag access, each carrying the integer code that getValue returns.
 */
package bratatix.rfid.model;

public enum BANK {
    TID(1),
    EPC(2),
    USER(3),
    RESERVED(4);

    private final int value;

    BANK(int newValue) {
        this.value = newValue;
    }

    public int getValue() {
        return this.value;
    }

}
