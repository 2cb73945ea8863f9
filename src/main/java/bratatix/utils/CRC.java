/*
 * Computes a 16-bit CRC over part of a byte array, one bit at a time without a lookup table.
 */
package bratatix.utils;

public class CRC {

    /**
     * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over data[from..to), to exclusive.
     */
    public static short crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts leave bits above bit 15 in crc; they are cut off only at return.
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return (short) (crc & 0xFFFF);
    }
}
