/*
 * Holds the command type and subcommand byte of a DataBlock; framing writes both into the trailer
 * and starts a new frame whenever either changes between neighbouring blocks.
 */
package bratatix.rfid.model;

public class UUCommandHeader {

    private UUCommandType cmd;

    private Byte subCmd;

    public UUCommandHeader(UUCommandType cmd, Byte subCmd) {
        this.cmd = cmd;
        this.subCmd = subCmd;
    }

    public UUCommandType getCmd() {
        return cmd;
    }

    public void setCmd(UUCommandType cmd) {
        this.cmd = cmd;
    }

    public Byte getSubCmd() {
        return subCmd;
    }

    public void setSubCmd(Byte subCmd) {
        this.subCmd = subCmd;
    }
}
