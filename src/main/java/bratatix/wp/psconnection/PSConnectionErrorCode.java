package bratatix.wp.psconnection;

public enum PSConnectionErrorCode {
    /** No authentication result within PSConnectionManager.PS_AUTHENTICATE_TIMEOUT. */
    TIME_OUT,
    /** The base station closed the connection. */
    CONNECTION_CLOSED,
    /** Reading or writing the socket failed. */
    IO_ERROR
}
