package bratatix.rfid.model.regionparams;

import java.util.List;

/**
 * Content of one tag region. Subclasses decide how the text is encoded for the tag.
 */
public abstract class UURegionParams {

    protected String text;

    public UURegionParams(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public abstract byte[] getTextBytes();

    public abstract List<Byte> getTextBytesList();
}
