/*
 * Opens a TCP socket to host and port, starts one reader and one writer thread over it, and runs a
 * three-step handshake on the byte messages that arrive through receivedBytes. The first message
 * is queued as the base station id, the second is treated as a challenge and answered with the
 * PSAuth-encrypted reply, and the third is parsed as the authentication result. Once
 * authenticated, later incoming messages go into the shared inMessages queue, and sendBytes
 * forwards outgoing bytes to the writer. A daemon timer started in connect disconnects and reports
 * TIME_OUT if authentication has not succeeded within PS_AUTHENTICATE_TIMEOUT ms. disconnect
 * resets the handshake flags so the next connect starts over.
 */
package bratatix.wp.psconnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import bratatix.wp.controller.UserManager;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageAuthenticated;
import bratatix.wp.model.messages.PSMessageFactory;
import bratatix.wp.psconnection.auth.PSAuth;
import bratatix.wp.util.ApplicationLogger;

/**
 * Connection Manager
 * - Create in/out connections
 * - Authentication process
 * - Get received messages
 */
public class PSConnectionManager implements PSConnectionDelegate {

    /**
     * Milliseconds that Socket.connect may wait before giving up.
     */
    public static final int PSCONNECT_TIMEOUT = 5000;
    /**
     * Milliseconds after a successful connect before authenticationTimeFinished checks whether
     * authentication succeeded.
     */
    public static final int PS_AUTHENTICATE_TIMEOUT = 5000;
    private PSConnectionManagerDelegate delegate;
    /**
     * Handshake flags are AtomicBoolean because receivedBytes sets them while the timer task reads
     * them on the timer's own thread.
     */
    private AtomicBoolean authenticated;
    private AtomicBoolean receivedChallenge;
    private AtomicBoolean receivedBaseStationId;
    private Socket socket;
    private String host;
    private int port;
    private PSInConnection inConnection;
    private PSOutConnection outConnection;
    private Thread threadInConnection;
    private Thread threadOutConnection;
    private BlockingQueue<byte[]> inMessages; // Manager pass received messages to user
    /**
     * Pending authentication timeout, or null when none is scheduled.
     */
    private Timer timeOutTimer;

    /**
     * Hands the challenge bytes to the current user's PSAuth and returns the encrypted result,
     * which receivedBytes sends back as the reply.
     */
    private byte[] authenticate(byte[] keyData) {
        byte[] response = null;

        PSAuth psAuth = UserManager.getInstance().getPsAuth();
        response = psAuth.encryptMessage(keyData);

        return response;
    }

    /**
     * Returns true only when the bytes parse to a PSMessageAuthenticated that reports success; any
     * other message type gives false.
     */
    private boolean processAuthResponse(byte[] responseBytes) {
        boolean result = false;
        try {
            PSMessageFactory factory = new PSMessageFactory();
            PSMessage message = factory.createMessageFromBytes(responseBytes);
            if (message instanceof PSMessageAuthenticated) {
                result = ((PSMessageAuthenticated) message).isAuthenticated();
            } else {
                ApplicationLogger.debug("Expecting message type "
                        + PSConstants.PSMESSAGE_TYPE_AUTHENTICATED
                        + " but received " + message.getMessageId());
            }
        } catch (Exception e) {
            // A parse failure counts as a rejection, so receivedBytes disconnects.
            result = false;
        }
        return result;
    }

    public PSConnectionManager(String host, int port, PSConnectionManagerDelegate delegate, BlockingQueue<byte[]> inMessages) {
        this.delegate = delegate;
        this.host = host;
        this.port = port;
        this.socket = null;
        this.inConnection = null;
        this.outConnection = null;
        this.authenticated = new AtomicBoolean(false);
        this.receivedChallenge = new AtomicBoolean(false);
        this.receivedBaseStationId = new AtomicBoolean(false);
        this.inMessages = inMessages;
        this.timeOutTimer = null;
    }

    /**
     * Does nothing while a socket is already set, so a second call cannot start duplicate threads
     * or timers.
     */
    public void connect() throws PSConnectionException {
        if (socket == null) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), PSCONNECT_TIMEOUT);
            } catch (IOException e) {
                // Clears the half-built state before throwing, so a later connect can try again.
                disconnect();
                throw new PSConnectionException();
            }
            // Reader and writer share the one socket and report back to this manager as their
            // delegate.
            inConnection = new PSInConnection(socket, this);
            outConnection = new PSOutConnection(socket, this);
            threadInConnection = new Thread(inConnection);
            threadOutConnection = new Thread(outConnection);

            threadInConnection.start();
            threadOutConnection.start();

            // Captured so the anonymous TimerTask can call back into this manager.
            final PSConnectionManager connectionManager = this;
            TimerTask authTimeoutTask = new TimerTask() {
                public void run() {
                    connectionManager.authenticationTimeFinished();
                }
            };

            // Cancels any earlier timer so only one timeout is pending at a time.
            if (timeOutTimer != null) timeOutTimer.cancel();
            // Daemon timer, so a pending timeout does not keep the JVM running.
            timeOutTimer = new Timer(true);
            timeOutTimer.schedule(authTimeoutTask, PS_AUTHENTICATE_TIMEOUT);

        }
    }

    /**
     * Stops both connection threads, closes the socket and clears the handshake flags. If close
     * throws, the socket field stays set.
     */
    public void disconnect() {

        // Stops a pending timeout from firing after a manual disconnect.
        if (timeOutTimer != null) timeOutTimer.cancel();

        if (threadInConnection != null) {
            // Interrupts the reader and writer threads, then drops the references so the next
            // connect creates new ones.
            threadInConnection.interrupt();
            threadInConnection = null;
        }
        if (threadOutConnection != null) {
            threadOutConnection.interrupt();
            threadOutConnection = null;
        }

        inConnection = null;
        outConnection = null;

        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
                // Throwing here skips the flag reset below, so the handshake flags keep their
                // values.
                throw new PSConnectionException();
            }
        }

        //Reinit, so the next connect() starts the handshake again
        authenticated.set(false);
        receivedChallenge.set(false);
        receivedBaseStationId.set(false);
    }

    /**
     * Runs on the timer thread once the authentication timeout has elapsed. If authentication has
     * not succeeded, it disconnects and reports TIME_OUT through connectionFailed, which passes it
     * on to the delegate.
     */
    public void authenticationTimeFinished() {
        timeOutTimer = null;

        if (isAuthenticated().get() != true) {
            ApplicationLogger.debug("Didn't receive authentication message. Discconnect");
            disconnect();
            connectionFailed(PSConnectionErrorCode.TIME_OUT);
        }
    }

    public void sendBytes(byte[] bytes) {
        // Bytes sent before authentication are dropped without any signal to the caller.
        if (authenticated.get()) {
            outConnection.sendBytes(bytes);
        }
    }

    /**
     * Returns the live flag itself, so holders see later changes.
     */
    public AtomicBoolean isAuthenticated() {
        return authenticated;
    }

    // Delegate impl

    @Override
    public void receivedBytes(byte[] bytes) {
        // The first message after connecting is the base station id, and it is queued for the user
        // like normal data.
        if (receivedBaseStationId.get() != true) {
            ApplicationLogger.debug("Received Base Station ID");
            receivedBaseStationId.set(true);
            try {
                inMessages.put(bytes);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (authenticated.get() != true) {
            // The second message is the challenge; its reply goes out at once, and the flag is set
            // only after the send.
            if (receivedChallenge.get() != true) {
                byte[] authResponse = authenticate(bytes);
                outConnection.sendBytes(authResponse);
                receivedChallenge.set(true);
            } else {
                // The third message carries the result. On rejection, disconnect runs before the
                // delegate is told, so the flags are already reset by then.
                boolean authResult = processAuthResponse(bytes);
                if (authResult) {
                    ApplicationLogger.debug("Authentication response: Accepted. Stay connected");
                    authenticated.set(true);
                } else {
                    ApplicationLogger.debug("Authentication response: Not accepted. Disconnect");
                    disconnect();
                }
                delegate.authenticationFinished(authResult);
            }
        } else {
            try {
                // BlockingQueue.put waits for space when the queue is full; if it is interrupted,
                // this message is dropped.
                inMessages.put(bytes);
            } catch (InterruptedException e) {
                ApplicationLogger.debug("PSConnectionManager: received interrupted");
            }
        }
    }

    @Override
    public void connectionFailed(PSConnectionErrorCode errorCode) {
        // The delegate may be null; the error is logged either way.
        if (delegate != null) delegate.connectionFailed(errorCode);
        ApplicationLogger.debug("connection failed ERR: " + errorCode);
    }

    public String getHost() {
        return host;
    }


}
