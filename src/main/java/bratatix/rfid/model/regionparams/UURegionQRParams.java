package bratatix.rfid.model.regionparams;

/**
 * QR region: version, error correction level (0..3 for L, M, Q, H) and scale (1 doubles it).
 */
public class UURegionQRParams extends UURegionCodeParams {

    private int version;

    private int level;

    public UURegionQRParams(int version, int level, int scale, String text) {
        super(text, scale);
        this.version = version;
        this.level = level;
    }

    public int getVersion() {
        return version;
    }

    public int getLevel() {
        return level;
    }
}
