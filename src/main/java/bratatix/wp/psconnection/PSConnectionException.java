package bratatix.wp.psconnection;

/**
 * Unchecked, so disconnect() can throw it without declaring it.
 */
public class PSConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PSConnectionException() {
        super();
    }
}
