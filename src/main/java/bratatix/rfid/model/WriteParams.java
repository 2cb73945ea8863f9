/*
 * Mutable holder for one batch write: the data chunks, flags for silent success and read-back
 * verification, the read-back buffer, a success flag, a progress count and a hex password.
 * TagWriteController builds it with success false and progress 0, then its writeData(WriteParams)
 * fills readBack and bSuccess on the same object, so callers read results from what they passed
 * in.
 */
package bratatix.rfid.model;

import java.util.List;

public class WriteParams {
    private List<byte[]> data;
    private boolean silentSuccess;
    /**
     * Reset to null at the start of each write and replaced with a fresh array only when bReadBack
     * is true.
     */
    private byte[] readBack;
    private boolean bReadBack;
    private boolean bSuccess;
    private int progress;
    /**
     * A non-empty, even-length value is parsed as hex into access password bytes; an empty or
     * odd-length one yields no password bytes.
     */
    private String password;

    public WriteParams(List<byte[]> data, boolean silentSuccess, byte[] readBack, boolean bReadBack, boolean bSuccess, int progress, String password) {
        this.data = data;
        this.silentSuccess = silentSuccess;
        this.readBack = readBack;
        this.bReadBack = bReadBack;
        this.bSuccess = bSuccess;
        this.progress = progress;
        this.password = password;
    }

    public List<byte[]> getData() {
        return data;
    }

    public void setData(List<byte[]> data) {
        this.data = data;
    }

    public boolean isSilentSuccess() {
        return silentSuccess;
    }

    public void setSilentSuccess(boolean silentSuccess) {
        this.silentSuccess = silentSuccess;
    }

    public byte[] getReadBack() {
        return readBack;
    }

    public void setReadBack(byte[] readBack) {
        this.readBack = readBack;
    }

    public boolean isbReadBack() {
        return bReadBack;
    }

    public void setbReadBack(boolean bReadBack) {
        this.bReadBack = bReadBack;
    }

    public boolean isbSuccess() {
        return bSuccess;
    }

    public void setbSuccess(boolean bSuccess) {
        this.bSuccess = bSuccess;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
