/*
 * Holds the arguments for reading a tag memory bank: the target UII, the bank, the offset and
 * length, a destination buffer with its start offset, and a password. The constructor checks
 * offset and length before it stores anything, and every field is read-only afterwards.
 */
package bratatix.rfid.model;

public class ReadTagParameter {

	public static final int MAX_READ_LENGTH= 256;
	
	private int length;
	private UII uii;
	private BANK bank;
	private int offset;
	private byte[] buffer;
	private int bufferOffset;
	private byte[] psw;
	
	
	public ReadTagParameter(UII uii,BANK bank,int offset,byte[] buffer,int bufferOffset, int length,byte[] psw) {
		// Offset and length must be even, so offset 3 or length 5 throws; a length above 256 also
		// throws. Negative even values are not rejected.
		if ((offset & 0x1) != 0)
            throw new IllegalArgumentException("offset");
        if ((length & 0x1) != 0)
            throw new IllegalArgumentException("length");
        if (length > MAX_READ_LENGTH)
            throw new IllegalArgumentException("length");
        this.uii = uii;
        this.bank = bank;
        this.offset = offset;
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.length = length;
        this.psw = psw;
	}

	public int getLength() {
		return length;
	}

	public UII getUii() {
		return uii;
	}

	public BANK getBank() {
		return bank;
	}

	public int getOffset() {
		return offset;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getBufferOffset() {
		return bufferOffset;
	}

	public byte[] getPsw() {
		return psw;
	}
	
}
