package bratatix.rfid.model.regionparams;

import bratatix.uutemplates.model.UUBCType;

/**
 * Barcode region: bar height in pixels, scale (1 doubles the bars) and barcode type.
 */
public class UURegionBCParams extends UURegionCodeParams {

    private int height;

    private UUBCType type;

    public UURegionBCParams(int height, int scale, UUBCType type, String text) {
        super(text, scale);
        this.height = height;
        this.type = type;
    }

    public int getHeight() {
        return height;
    }

    public UUBCType getType() {
        return type;
    }
}
