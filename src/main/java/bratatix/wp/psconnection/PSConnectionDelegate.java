package bratatix.wp.psconnection;

/**
 * Receives what the in/out connections read or fail on.
 */
public interface PSConnectionDelegate {

    /**
     * One frame's message bytes, length and CRC already removed.
     */
    void receivedBytes(byte[] bytes);

    void connectionFailed(PSConnectionErrorCode errorCode);
}
