/*
 * Device status codes with numeric values; UUCommand.statusToString maps every constant to
 * readable text, and UUR_INITIAL uses 0xff.
 */
package bratatix.rfid.model;

public enum UUStatus_e {

    UUR_OK(0),
    UUR_UNKNOWN_COMMAND(1),
    UUR_CRC_FAIL(2),
    UUR_EPD_FAIL(3),
    UUR_INVALID_DATA(4),
    UUR_NO_PAYLOAD(5),

    UUR_INITIAL(0xff);

    private final int value;

    UUStatus_e(int newValue){
        this.value = newValue;
    }

    public int getValue(){
        return this.value;
    }



}
