package bratatix.wp.psconnection;

/**
 * Hears how a PSConnectionManager connection ends up.
 */
public interface PSConnectionManagerDelegate {

    void connectionFailed(PSConnectionErrorCode errorCode);

    void authenticationFinished(boolean autheticated);
}
