package bratatix.wp.psconnection;

import static bratatix.testutil.StandInFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import bratatix.testutil.StandInFixture;
import bratatix.utils.CRC;
import standin.BaseStationStandIn;

public class PSConnectionTest {

	/**
	 * Frame layout: 4-byte little-endian message length, the message, then a 2-byte CRC. The total
	 * is the message length + 6.
	 */
	private static byte[] frame(byte[] message, int crc) {
		return ByteBuffer.allocate(message.length + 6).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(message.length).put(message).putShort((short) crc).array();
	}

	@Test
	public void inConnectionDropsBadCrcAndReportsOnlyUnaskedClose() throws Exception {
		// Pins the checksum of the nine digits with the leading 'x' skipped, so the start argument
		// is honoured and not just the array contents.
		assertEquals((short) 0x29B1, CRC.crc16("x123456789".getBytes(StandardCharsets.US_ASCII), 1, 10));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Two rounds: first the peer closes and a CONNECTION_CLOSED report is expected, then
			// this side closes and no report is expected.
			for (boolean closedByUs : new boolean[] { false, true }) {
				List<byte[]> received = new CopyOnWriteArrayList<>();
				AtomicReference<PSConnectionErrorCode> failure = new AtomicReference<>();
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
				// The delegate only records calls. Both fields are thread-safe because the reader
				// thread writes them while the test thread reads.
				Thread reader = new Thread(new PSInConnection(client, new PSConnectionDelegate() {
					public void receivedBytes(byte[] bytes) {
						received.add(bytes);
					}

					public void connectionFailed(PSConnectionErrorCode errorCode) {
						failure.set(errorCode);
					}
				}));
				reader.start();
				try (Socket peer = server.accept()) {
					OutputStream out = peer.getOutputStream();
					byte[] bad = { 1, 2, 3 };
					byte[] good = { 4, 5, 6, 7 };
					// XOR with 1 flips the lowest CRC bit so this frame fails its check. The good
					// frame after it must still be found, which shows the reader keeps going after
					// a rejected frame.
					out.write(frame(bad, CRC.crc16(bad, 0, 3) ^ 1));
					out.write(frame(good, CRC.crc16(good, 0, 4)));
					out.flush();
					await(() -> received.size() == 1, 5000);
					assertArrayEquals(good, received.get(0));
					if (closedByUs) {
						// as PSConnectionManager.disconnect does it
						reader.interrupt();
						client.close();
					}
				}
				// Leaving the try block has already closed the peer socket, which ends the
				// reader's stream in the first round.
				reader.join(5000);
				assertEquals(closedByUs ? null : PSConnectionErrorCode.CONNECTION_CLOSED, failure.get());
				assertEquals(1, received.size());
				client.close();
			}
		}
	}

	@Test
	public void managerConnectsAgainAfterAFailedAndARefusedAttempt() throws Exception {
		File key = StandInFixture.writeKeyFile();
		int port;
		// Binds and releases a free port so that nothing listens on it for the first connect.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		AtomicReference<Boolean> authenticated = new AtomicReference<>();
		PSConnectionManager manager = new PSConnectionManager("127.0.0.1", port, new PSConnectionManagerDelegate() {
			public void connectionFailed(PSConnectionErrorCode errorCode) {
			}

			public void authenticationFinished(boolean ok) {
				authenticated.set(ok);
			}
		}, new LinkedBlockingQueue<>());
		// nobody listens yet
		assertThrows(PSConnectionException.class, manager::connect);
		BaseStationStandIn standIn = new BaseStationStandIn(port, key, null);
		standIn.start();
		String userKey = System.getProperty("wp.keyFile");
		try {
			System.setProperty("wp.keyFile", StandInFixture.writeKeyFile().getPath());
			manager.connect();
			await(() -> authenticated.get() != null, 8000);
			assertFalse(authenticated.get());
			// Cleared so the next await waits for the second attempt's result and not the first
			// one's.
			authenticated.set(null);
			System.setProperty("wp.keyFile", key.getPath());
			manager.connect();
			await(() -> authenticated.get() != null, 8000);
			assertTrue(authenticated.get());
		} finally {
			manager.disconnect();
			standIn.close();
			if (userKey != null) {
				System.setProperty("wp.keyFile", userKey);
			}
		}
	}

	@Test
	public void discoveryFindsTheStandIn() throws Exception {
		BaseStationStandIn standIn = new BaseStationStandIn(0, StandInFixture.writeKeyFile(), null);
		standIn.start();
		System.setProperty("wp.discoveryAddress", "127.0.0.1");
		try {
			UUBaseFinder finder = new UUBaseFinder();
			finder.findBaseStations(standIn.getPort(), 1000);
			assertEquals(1, finder.getResults().size());
			assertEquals(InetAddress.getByName("127.0.0.1"), finder.getResults().get(standIn.getIdHex()));
		} finally {
			System.clearProperty("wp.discoveryAddress");
			standIn.close();
		}
	}
}
