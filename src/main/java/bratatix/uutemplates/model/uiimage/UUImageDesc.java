package bratatix.uutemplates.model.uiimage;

/**
 * A 1 bit per pixel image: rows of pitch bytes, most significant bit first.
 */
public class UUImageDesc {

	private byte[] data;

	private int pitch;

	private int h;

	private int w;

	public UUImageDesc(byte[] data, int pitch, int h, int w) {
		this.data = data;
		this.pitch = pitch;
		this.h = h;
		this.w = w;
	}

	public byte[] getData() {
		return data;
	}

	public int getPitch() {
		return pitch;
	}

	public int getH() {
		return h;
	}

	public int getW() {
		return w;
	}
}
