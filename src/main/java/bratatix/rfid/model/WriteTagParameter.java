/*
 * Describes one write of a slice of a byte array into a tag memory bank at a byte offset.
 * SignageWriter.WriteTag copies buffer[bufferOffset .. bufferOffset + length) into its local bank
 * copy starting at offset. The six-argument constructor requires an even offset and length (whole
 * 16-bit words) and caps length at 256 bytes. The five-argument one always targets the USER bank
 * and skips those checks.
 */
package bratatix.rfid.model;

/**
 * Parameters for writing a block of data to a tag memory bank.
 */
public class WriteTagParameter {
    /**
     * 256 bytes, the same size as SignageWriter.RFID_BLOCK_SIZE.
     */
    public final static int MAX_WRITE_LENGTH = (2 * 128);
    private UII uii;
    private BANK bank;
    private int offset;
    private byte[] buffer;
    private int bufferOffset;
    private int length;

    public WriteTagParameter(UII Uii, BANK bank, int offset, byte[] buffer, int bufferOffset, int length) {
        // Odd values fail the low-bit test, e.g. 3 & 1 == 1.
        if ((offset & 1) != 0) {
            throw new IllegalArgumentException("offset");
        }

        if ((length & 1) != 0) {
            throw new IllegalArgumentException("length");
        }

        if (length > MAX_WRITE_LENGTH) {
            throw new IllegalArgumentException("length");
        }

        this.uii = Uii;
        this.bank = bank;
        this.offset = offset;
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.length = length;
    }

    /**
     * No parity or length checks here, so TagWriteController's right-aligned offsets pass even
     * when odd, e.g. 176 - 175 = 1.
     */
    public WriteTagParameter(UII Uii, int offset, byte[] buffer, int bufferOffset, int length) {
        this.uii = Uii;
        this.bank = BANK.USER;
        this.offset = offset;
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public static int getMaxWriteLength() {
        return MAX_WRITE_LENGTH;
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
}
