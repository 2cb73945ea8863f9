package bratatix.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.controller.ConnectionObserver;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import standin.BaseStationStandIn;

/**
 * The program joined to the stand-in base station, in-process:
 * <pre>
 *   try (StandInFixture f = new StandInFixture()) {      // connected and authenticated
 *       f.standIn.handleLine("join 00112233445566778899AABBCCDDEEFF");
 *       StandInFixture.await(() -> f.devices.getDeviceForId(uuid) != null, 5000);
 *       f.messages.sendMessage(...);
 *   }
 * </pre>
 * The stand-in listens on a free port of 127.0.0.1 with a new key file (random key, commands=*),
 * which system property wp.keyFile names. Message and device storages are restarted first.
 */
public class StandInFixture implements AutoCloseable {

	public static final long TIMEOUT = 10000;

	public final File keyFile;
	public final BaseStationStandIn standIn;
	public final DevicesController devices;
	public final MessageController messages;
	/** Last authenticationFinished value the observers heard, null before. */
	public final AtomicReference<Boolean> authenticated = new AtomicReference<>();
	/** Last connectionFailed code the observers heard, null before. */
	public final AtomicReference<PSConnectionErrorCode> failure = new AtomicReference<>();

	/** Stand-in with its default test modes. */
	public StandInFixture() throws IOException {
		this(null);
	}

	public StandInFixture(List<String> testModes) throws IOException {
		keyFile = writeKeyFile();
		System.setProperty("wp.keyFile", keyFile.getPath());
		standIn = new BaseStationStandIn(0, keyFile, testModes);
		standIn.start();
		devices = new DevicesController();
		messages = new MessageController(devices);
		messages.restartMessageStorage();
		devices.restart();
		messages.addConnectionObserver(new ConnectionObserver() {
			public void connectionFailed(PSConnectionErrorCode errorCode) {
				failure.set(errorCode);
			}

			public void authenticationFinished(boolean ok) {
				authenticated.set(ok);
			}
		});
		messages.connect("127.0.0.1", standIn.getPort());
		if (!waitFor(() -> authenticated.get() != null, TIMEOUT) || !authenticated.get()) {
			close();
			throw new AssertionError("not authenticated by the stand-in");
		}
	}

	/** A temp key file (deleted on exit) with a random key and commands=*. */
	public static File writeKeyFile() throws IOException {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		File file = File.createTempFile("wp-key", ".key");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "key=" + DatatypeConverter.printHexBinary(key) + "\ncommands=*\n");
		return file;
	}

	/** Polls cond until true or ms have passed; fails the test on time-out. */
	public static void await(BooleanSupplier cond, long ms) {
		if (!waitFor(cond, ms)) {
			throw new AssertionError("condition not met within " + ms + " ms");
		}
	}

	/** Polls cond until true or ms have passed; returns its last value. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return cond.getAsBoolean();
			}
		}
		return true;
	}

	/** Disconnects (if connected) and stops the stand-in. */
	@Override
	public void close() {
		if (messages != null && messages.isConnected().get()) {
			messages.disconnect();
		}
		standIn.close();
	}
}
