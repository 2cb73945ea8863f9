/*
 * Sends messages to the base station: any thread queues one with sendBytes, and the thread running
 * run takes them in queue order, wraps each in a little-endian frame with its length and CRC16,
 * and writes it. The delegate hears only of a failed write, and only if the thread was not
 * interrupted.
 */
package bratatix.wp.psconnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bratatix.utils.CRC;

/**
 * Frames (length u32 LE | message | crc16 LE) and writes, on its own thread, what sendBytes
 * queues. An interrupt ends the thread.
 */
public class PSOutConnection implements Runnable {

    private Socket socket;
    private PSConnectionDelegate delegate;
    /**
     * Unbounded, so sendBytes never blocks the caller.
     */
    private BlockingQueue<byte[]> outMessages = new LinkedBlockingQueue<>();

    public PSOutConnection(Socket socket, PSConnectionDelegate delegate) {
        this.socket = socket;
        this.delegate = delegate;
    }

    public void sendBytes(byte[] bytes) {
        outMessages.add(bytes);
    }

    @Override
    public void run() {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] message = outMessages.take();
                // A 10-byte message gives a 16-byte frame: 4 length bytes, the message, then 2 CRC
                // bytes.
                ByteBuffer frame = ByteBuffer.allocate(PSConstants.BYTES_FOR_MESSAGE_LENGTH + message.length
                        + PSConstants.BYTES_FOR_MESSAGE_CRC).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(message.length);
                frame.put(message);
                frame.putShort(CRC.crc16(message, 0, message.length));
                out.write(frame.array());
                out.flush();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting in take ends the thread without telling the delegate.
            return;
        } catch (IOException e) {
            if (!Thread.currentThread().isInterrupted()) {
                delegate.connectionFailed(PSConnectionErrorCode.IO_ERROR);
            }
        }
    }
}
