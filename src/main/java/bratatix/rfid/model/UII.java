/*
 * Mutable holder for a tag's UII bytes; the array is stored and returned as given, not copied.
 */
package bratatix.rfid.model;

public class UII {

    private byte[] uii;

    public UII(byte[] uii) {
        this.uii = uii;
    }

    public byte[] getUii() {
        return uii;
    }

    public void setUii(byte[] uii) {
        this.uii = uii;
    }
}
