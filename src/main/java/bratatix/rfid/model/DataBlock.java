/*
 * Pairs a raw byte payload with its command header; UUCommand queues these and later packs
 * neighbouring blocks that share a command and subcommand into one framed array.
 */
package bratatix.rfid.model;

public class DataBlock {

    private byte[] data;

    private UUCommandHeader commandHeader;


    public DataBlock(byte[] data, UUCommandHeader commandHeader) {
        this.data = data;
        this.commandHeader = commandHeader;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public UUCommandHeader getCommandHeader() {
        return commandHeader;
    }

    public void setCommandHeader(UUCommandHeader commandHeader) {
        this.commandHeader = commandHeader;
    }
}
