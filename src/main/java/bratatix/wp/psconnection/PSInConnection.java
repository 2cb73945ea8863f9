package bratatix.wp.psconnection;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.DatatypeConverter;

import bratatix.utils.CRC;
import bratatix.wp.util.ApplicationLogger;

/**
 * Reads frames (length u32 LE | message | crc16 LE) on its own thread and hands each message to
 * the delegate. A frame with a bad CRC is dropped. A closed or broken socket is reported, unless
 * the thread was interrupted first (the manager disconnecting).
 */
public class PSInConnection implements Runnable {

    private Socket socket;
    private PSConnectionDelegate delegate;

    public PSInConnection(Socket socket, PSConnectionDelegate delegate) {
        this.socket = socket;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        PSConnectionErrorCode errorCode;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[PSConstants.BYTES_FOR_MESSAGE_LENGTH];
            byte[] crcBytes = new byte[PSConstants.BYTES_FOR_MESSAGE_CRC];
            while (!Thread.currentThread().isInterrupted()) {
                in.readFully(head);
                int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] message = new byte[length];
                in.readFully(message);
                in.readFully(crcBytes);
                short crc = ByteBuffer.wrap(crcBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (crc != CRC.crc16(message, 0, message.length)) {
                    ApplicationLogger.debug("Dropped frame with bad CRC: " + DatatypeConverter.printHexBinary(message));
                } else {
                    delegate.receivedBytes(message);
                }
            }
            return;
        } catch (EOFException e) {
            errorCode = PSConnectionErrorCode.CONNECTION_CLOSED;
        } catch (IOException e) {
            errorCode = PSConnectionErrorCode.IO_ERROR;
        }
        if (!Thread.currentThread().isInterrupted()) {
            delegate.connectionFailed(errorCode);
        }
    }
}
