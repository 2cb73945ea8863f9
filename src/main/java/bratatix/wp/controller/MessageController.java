/*
 * Owns the connection lifecycle. connect creates a queue filled by a PSConnectionManager and
 * drained by an IncomingMessagesProcessor thread, which calls receiveMessage here. Outgoing
 * messages are recorded in PSMessageStorage and then sent as bytes. Incoming messages other than
 * acks are stored, and those other than discovery messages are also acknowledged and checked for
 * new devices. Connection failures and authentication results go to the registered
 * ConnectionObservers, and a non-null msgProcessorThread marks a live session, so connect does
 * nothing until disconnect.
 */
package bratatix.wp.controller;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import bratatix.wp.model.messages.PSAckMessage;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageDiscovery;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.PSConnectionException;
import bratatix.wp.psconnection.PSConnectionManager;
import bratatix.wp.psconnection.PSConnectionManagerDelegate;
import bratatix.wp.psconnection.PSConstants;
import bratatix.wp.util.ApplicationLogger;

public class MessageController implements PSConnectionManagerDelegate,MessageReceiver{
    private List<ConnectionObserver> connectionObservers;
    private PSConnectionManager connectionManager;
    private IncomingMessagesProcessor msgProcessor;
    private Thread msgProcessorThread = null;
    /**
     * Set by disconnect so that failures reported during a deliberate teardown do not trigger a
     * second disconnect or observer calls.
     */
    private AtomicBoolean manuallyDisconnected;
    private DevicesController devicesController;

    public MessageController(DevicesController devicesController){
        connectionManager = null;
        msgProcessor = null;
        this.devicesController = devicesController;
        connectionObservers = new LinkedList<>();
        manuallyDisconnected = new AtomicBoolean(false);
    }

    public void connect(String host,int port) {
        if(msgProcessorThread == null) {
            manuallyDisconnected.set(false);
            BlockingQueue<byte[]> inMessagesQueue = new LinkedBlockingQueue<>();
            connectionManager = new PSConnectionManager(host, port, this, inMessagesQueue);
            msgProcessor = new IncomingMessagesProcessor(inMessagesQueue, this);
            msgProcessorThread = new Thread(msgProcessor);
            // The consumer thread is started before connecting, so it is already taking from the
            // queue when bytes arrive.
            msgProcessorThread.start();
            try {
                connectionManager.connect();
            } catch (PSConnectionException e) {
                authenticationFinished(false);
            }
        }
    }

    /**
     * Needs an active session, since it dereferences connectionManager and msgProcessorThread.
     */
    public synchronized void disconnect() {
        manuallyDisconnected.set(true);
        connectionManager.disconnect();
        connectionManager = null;
        // Interrupting ends the processor's take loop; if it is busy delivering a message, the
        // next take sees the interrupt.
        msgProcessorThread.interrupt();
        msgProcessorThread = null;
    }

    public synchronized void sendMessage(PSMessage message) {
        // Without a connection the message is dropped and not stored.
        if(connectionManager != null) {
            ApplicationLogger.debug("Send message. Type: " + message.getTypeCode() + " seq #: " + message.getMessageId() + " data: " + message.getDataString());
            PSMessageStorage.getInstance().addMessage(message);
            if(message instanceof PSDownlink) {
                PSDownlink dl = (PSDownlink) message;
                // Only UUID-addressed downlinks get the targetExists flag, taken from the device
                // registry.
                if(dl.getBytesForTarget() == PSConstants.BYTES_FOR_UUID) {
                    dl.setTargetExists(devicesController.getDeviceForId(dl.getTarget()) != null);
                }
            }
            connectionManager.sendBytes(message.toBytes());
        }
    }

    public synchronized  void sendMessages(List<PSMessage> messages) {
        for(PSMessage m : messages) {
            sendMessage(m);
        }
    }

    @Override
    public synchronized void receiveMessage(PSMessage message) {

        // Compares the exact class, so ack messages are neither stored nor acknowledged.
        if(message.getClass() != PSAckMessage.class) {
            if(!(message instanceof PSMessageDiscovery)) {
                // The ack reuses the incoming message id; sending it re-enters this object's lock,
                // which Java monitors allow.
                PSAckMessage ack = new PSAckMessage(message.getMessageId());
                sendMessage(ack);
                devicesController.lookForNewDeviceInMessage(message);
            }
            PSMessageStorage.getInstance().addMessage(message);
        }
    }

    @Override
    public void connectionFailed(PSConnectionErrorCode errorCode) {
        if(!manuallyDisconnected.get()) { //Disconnects only if disconnect has not been called
            disconnect();
            // Notifies under the list's lock so that adding or removing observers cannot change
            // the list during iteration.
            synchronized (connectionObservers) {
            	for(ConnectionObserver connectionObserver : connectionObservers){
                    connectionObserver.connectionFailed(errorCode);
                }
            }
        }
    }

    @Override
    public void authenticationFinished(boolean autheticated) {
        // Disconnecting before notifying also sets manuallyDisconnected, so a later
        // connectionFailed for the same session is ignored.
        if(!autheticated) {
            disconnect();
        }
        synchronized (connectionObservers) {
        	for(ConnectionObserver connectionObserver : connectionObservers){
                connectionObserver.authenticationFinished(autheticated);
            }
        }
    }

    public void addConnectionObserver(ConnectionObserver observer){
        synchronized (connectionObservers) {
            connectionObservers.add(observer);
        }
    }

    public void removeConnectionObserver(ConnectionObserver observer){
        synchronized (connectionObservers) {
            connectionObservers.remove(observer);
        }
    }

    public AtomicBoolean isConnected() {
        if(connectionManager != null) {
            return connectionManager.isAuthenticated();
        }
        else {
            // A fresh false flag is returned when there is no manager, and it never turns true
            // later.
            return new AtomicBoolean(false);
        }
    }

    public DevicesController getDevicesController() {
        return devicesController;
    }

    public void restartMessageStorage() {
        PSMessageStorage.getInstance().restart();
    }

    public String getCurrentHost() {
        // Stays null when there is no current connection manager.
        String host = null;
        if(connectionManager != null) {
            host = connectionManager.getHost();
        }
        return host;
    }
}
