/*
 * Keeps in-memory copies of the USER (272-byte) and EPC (16-byte) banks. WriteTag copies a
 * WriteTagParameter's slice into the matching copy, clipped at the bank end. It then prefixes the
 * same bytes with a command byte, sends them as an acknowledged PSDownlink through the
 * MessageController, and appends that downlink to the caller's list. ReadTag copies from the same
 * arrays, so it returns whatever earlier WriteTag calls stored.
 */
package bratatix.signage.controller;

import java.util.List;

import bratatix.rfid.model.BANK;
import bratatix.rfid.model.ReadTagParameter;
import bratatix.rfid.model.WriteTagParameter;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.PSDownlink;

/**
 * Mirrors tag memory locally and sends written blocks as downlinks.
 */
public class SignageWriter {
    /**
     * Starts true and nothing in this class changes it, so every EPC write is refused.
     */
    private boolean isLockedEpc = true;
    public static final int EPC_SIZE = 16;
    public static final int TID_SIZE = 12;
    /**
     * TagWriteController only addresses the first 176 bytes of this copy.
     */
    public static final int USER_SIZE = 272;
    /**
     * TagWriteController uses this size to split each data item into write blocks.
     */
    public static final int RFID_BLOCK_SIZE = 256;
    private byte[] userMemory = new byte[USER_SIZE];
    private byte[] epcMemory = new byte[EPC_SIZE];
    private MessageController messageController;

    public SignageWriter(MessageController messageController) {
        this.messageController = messageController;
    }

    public int WriteTag(WriteTagParameter prm, List<PSDownlink> downlinks) {
        byte[] dst = null;

        switch (prm.getBank()) {
            case USER:
                dst = userMemory;
                break;

            case EPC:
                dst = epcMemory;

                // Checked before any copy or downlink, so a refused EPC write leaves memory
                // unchanged and sends nothing.
                if (isLockedEpc) {
                    throw new RuntimeException("EPC is locked");
                }

                break;

            case RESERVED:
            case TID:
            default:
                break;
        }

        if (dst != null) {
            // Clips the write at the bank end, e.g. offset 160 with length 256 on USER gives
            // min(256, 272 - 160) = 112. An offset past the end makes the length negative, and
            // arraycopy throws.
            int length = Math.min(prm.getLength(), dst.length - prm.getOffset());

            System.arraycopy(
                    prm.getBuffer(), prm.getBufferOffset(),
                    dst, prm.getOffset(),
                    length);
            // The downlink carries only the clipped bytes after the command byte, not the tag
            // offset. Passing true selects endpoint 1.
            PSDownlink downlink =  sendDownlink(prm.getUii().getUii(), (byte) -120, prm.getBuffer(), prm.getBufferOffset(), length,true);
            downlinks.add(downlink);
            return length;
        } else {
            // RESERVED, TID and any other bank have no local copy, so both reads and writes reject
            // them.
            throw new IllegalArgumentException("prm");
        }
    }

    /**
     * Emulates reading from a device
     */
    public int ReadTag(ReadTagParameter prm) {
        byte[] src = null;
        switch (prm.getBank()) {
            case USER:
                src = userMemory;
                break;

            case EPC:
                src = epcMemory;
                break;

            case RESERVED:
            case TID:
            default:
                break;
        }

        if (src != null) {
            // Clipped in the same way as WriteTag, so a read near the bank end returns fewer bytes
            // than requested.
            int length = Math.min(prm.getLength(), src.length - prm.getOffset());
            System.arraycopy(src, prm.getOffset(), prm.getBuffer(), prm.getBufferOffset(), length);
            return length;
        } else {
            throw new IllegalArgumentException("prm");
        }
    }

    /**
     * Builds length + 1 bytes, with the command id at index 0 followed by the slice; a 112-byte
     * slice gives 113 bytes. Acknowledged messages use endpoint 1 and others endpoint 0.
     */
    private PSDownlink sendDownlink(byte[] uueid, byte appCmdId, byte[] cmd, int ofs, int length, boolean acknowledged) {
        int endpoint = acknowledged ? 1 : 0;
        byte[] messageData = new byte[length+1];
        messageData[0] = appCmdId;
        System.arraycopy(cmd, ofs, messageData, 1, length);
        PSDownlink downlink = new PSDownlink(messageData, uueid, endpoint);
        messageController.sendMessage(downlink);

        return downlink;
    }

}
