/*
 * Abstract region parameter set that adds an integer scale and encodes the inherited text as
 * US-ASCII. getTextBytesList boxes those bytes one by one into a LinkedList.
 */
package bratatix.rfid.model.regionparams;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public abstract class UURegionCodeParams extends UURegionParams{
    protected int scale;

    public UURegionCodeParams(String text, int scale) {
        super(text);
        this.scale = scale;
    }
    @Override
    public byte[] getTextBytes() {
        // Characters outside ASCII are replaced by the charset's replacement byte rather than
        // raising an error.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public List<Byte> getTextBytesList() {
        byte[] textBytes = getTextBytes();
        List<Byte> bytesList= new LinkedList<Byte>();
        for (int i = 0; i < textBytes.length; i++) {
            bytesList.add(textBytes[i]);
        }
        return bytesList;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
