/*
 * Region parameters for text drawn with a given font type, whose text is encoded in Shift_JIS
 * through the "SJIS" charset name. getTextBytesList boxes the encoded bytes one by one into a
 * LinkedList.
 */
package bratatix.rfid.model.regionparams;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import bratatix.uutemplates.model.UURegionFontType;

public class UURegionTextParams extends UURegionParams {

    private UURegionFontType fontType;
    public UURegionTextParams(UURegionFontType fontType, String text){
        super(text);
        this.fontType = fontType;
    }

    public UURegionFontType getFontType() {
        return fontType;
    }

    public void setFontType(UURegionFontType fontType) {
        this.fontType = fontType;
    }

    @Override
    public byte[] getTextBytes() {
        byte[] bytes = null;
        // If the runtime lacks this charset, the exception is only printed and null is returned.
        // getTextBytesList then throws NullPointerException at textBytes.length, so callers depend
        // on the charset being present.
        try {
            bytes = text.getBytes("SJIS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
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
}
