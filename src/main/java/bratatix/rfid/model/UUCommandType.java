/*
 * Command codes written as the command byte of each frame; UUCommand builds REGIONS, IMAGE and
 * QUERY frames.
 */
package bratatix.rfid.model;

public enum UUCommandType {

    UUCMD_NOP(0),
    UUCMD_REGIONS(1),
    UUCMD_IMAGE(2),
    UUCMD_QUERY(0x10),
    UUCMD_ACK(0xbe);

    private final int value;

    UUCommandType(int newValue){
        this.value = newValue;
    }

    public int getValue(){
        return this.value;
    }
}
