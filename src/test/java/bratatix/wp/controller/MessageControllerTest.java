package bratatix.wp.controller;

import static bratatix.testutil.StandInFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

import bratatix.testutil.StandInFixture;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSMessageJson;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import standin.BaseStationStandIn;

public class MessageControllerTest {

	private static final String ED = "00112233445566778899AABBCCDDEEFF";
	private static final String OTHER_ED = "FFEEDDCCBBAA99887766554433221100";

	@Test
	public void connectsWithRightKeyAndStoresBaseStationId() throws Exception {
		DevicesStorage.getInstance().setBsid(new byte[0]);
		try (StandInFixture f = new StandInFixture()) {
			assertTrue(f.messages.isConnected().get());
			await(() -> f.standIn.getIdHex().equals(DatatypeConverter.printHexBinary(f.devices.getBaseStationId())), 5000);
			assertEquals(1, f.standIn.getAuthenticatedClients());
			// the base station going away is reported and disconnects
			f.standIn.close();
			// The observer registered by the fixture sets failure. Only its arrival is checked
			// here, not its code.
			await(() -> f.failure.get() != null, 5000);
			assertFalse(f.messages.isConnected().get());
		}
	}

	@Test
	public void wrongKeyClosedPortAndSilentHostFail() throws Exception {
		BaseStationStandIn standIn = new BaseStationStandIn(0, StandInFixture.writeKeyFile(), null);
		standIn.start();
		System.setProperty("wp.keyFile", StandInFixture.writeKeyFile().getPath());
		int closedPort;
		// Binding port 0 and closing at once yields a free port with no listener, so a connect
		// there is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// This socket listens, but nothing ever reads from it or answers, so the client connects
		// and then hears nothing.
		ServerSocket silent = new ServerSocket(0);
		try {
			for (int port : new int[] { standIn.getPort(), closedPort, silent.getLocalPort() }) {
				AtomicReference<Object> result = new AtomicReference<>();
				MessageController mc = new MessageController(new DevicesController());
				mc.addConnectionObserver(new ConnectionObserver() {
					public void connectionFailed(PSConnectionErrorCode errorCode) {
						result.set(errorCode);
					}

					public void authenticationFinished(boolean autheticated) {
						result.set(autheticated);
					}
				});
				mc.connect("127.0.0.1", port);
				await(() -> result.get() != null, 8000);
				// The silent port must end with TIME_OUT through connectionFailed. The wrong key
				// and the closed port must end with authenticationFinished(false). Both kinds are
				// compared as Object through equals.
				assertEquals(port == silent.getLocalPort() ? PSConnectionErrorCode.TIME_OUT : false, result.get());
				assertFalse(mc.isConnected().get());
			}
			assertEquals(0, standIn.getAuthenticatedClients());
		} finally {
			standIn.close();
			silent.close();
		}
	}

	@Test
	public void basestationMessagesReachTheStorages() throws Exception {
		DevicesStorage ds = DevicesStorage.getInstance();
		PSMessageStorage ms = PSMessageStorage.getInstance();
		byte[] ed = DatatypeConverter.parseHexBinary(ED);
		try (StandInFixture f = new StandInFixture()) {
			f.standIn.handleLine("join " + ED);
			await(() -> ds.deviceExists(ed), 5000);
			// ids that differ only in a byte that is not text are two devices
			byte[] ed80 = DatatypeConverter.parseHexBinary(ED.substring(0, 30) + "80");
			byte[] ed81 = DatatypeConverter.parseHexBinary(ED.substring(0, 30) + "81");
			f.standIn.handleLine("join " + ED.substring(0, 30) + "80");
			f.standIn.handleLine("join " + ED.substring(0, 30) + "81");
			// The three devices are ED, ED80 and ED81. If the last two ids fell into one key, the
			// count would stop at 2 and this wait would time out.
			await(() -> ds.getDevices().size() == 3, 5000);
			// Each lookup must return the device with its own id, not the other one's.
			assertArrayEquals(ed81, ds.getDeviceForId(ed81).getUuid());
			assertArrayEquals(ed80, ds.getDeviceForId(ed80).getUuid());

			f.standIn.handleLine("uplink " + ED + " CAFE01");
			await(() -> !ms.getUplinks().isEmpty(), 5000);
			PSUplink ul = ms.getUplinks().get(0);
			assertArrayEquals(ed, ul.getTarget());
			assertEquals("CAFE01", ul.getApplicationDataString());
			assertEquals(Integer.valueOf(-60), ul.getRssi());
			// The uplink also raises that device's uplink counter to 1.
			assertEquals(1, ds.getDeviceForId(ed).getUplinksCounter());

			PSDownlink known = new PSDownlink(new byte[] { 1, 2 }, ed, 1);
			PSDownlink unknown = new PSDownlink(new byte[] { 3 }, DatatypeConverter.parseHexBinary(OTHER_ED), 1);
			f.messages.sendMessage(known);
			f.messages.sendMessage(unknown);
			// Both downlinks get an ack status: 0 for the joined device, and 0x82 for an id that
			// never joined, whose target is also marked as not existing.
			await(() -> known.getAckStatus() != null && unknown.getAckStatus() != null, 5000);
			assertEquals(Integer.valueOf(0), known.getAckStatus());
			assertEquals(Integer.valueOf(0x82), unknown.getAckStatus());
			assertFalse(unknown.getTargetExists());

			f.standIn.handleLine("log hello from the base");
			await(() -> ms.getLogs().stream().anyMatch(l -> l.getMessage().equals("hello from the base")), 5000);

			// The three joins, the uplink, the log and this leave make six messages from the base
			// station, which is the count the ack check below waits for.
			f.standIn.handleLine("leave " + ED);
			await(() -> !ds.deviceExists(ed), 5000);
			// every message the base station sent was acked
			await(() -> f.standIn.getPrinted().stream().filter(l -> l.startsWith("recv Ack")).count() >= 6, 5000);
		}
	}

	@Test
	public void jsonSqlResultAndFileAreWritten() throws Exception {
		// Results land in the working directory, so the finally block removes every file made
		// here, whatever the outcome.
		File cwd = new File(".").getAbsoluteFile();
		// A random name keeps this run's CSV apart from files left by other runs, since csvFor
		// finds the file by suffix.
		String name = "lnk" + new Random().nextInt(1000000);
		File source = File.createTempFile(name, ".bin");
		File written = new File(cwd, source.getName());
		byte[] content = new byte[1300];
		new Random().nextBytes(content);
		Files.write(source.toPath(), content);
		try (StandInFixture f = new StandInFixture()) {
			// The sql line gives the result name, then a header and two rows. The expected CSV
			// quotes every field and ends each line with a newline.
			f.standIn.handleLine("sql " + name + " id,name 1,a 2,b");
			await(() -> csvFor(cwd, name) != null, 5000);
			await(() -> read(csvFor(cwd, name)).equals("\"id\",\"name\"\n\"1\",\"a\"\n\"2\",\"b\"\n"), 5000);

			// The file command sends the 1300 random bytes of the source. They must appear under
			// the same file name in the working directory.
			f.standIn.handleLine("file " + source.getPath());
			await(() -> written.length() == content.length, 5000);
			assertArrayEquals(content, Files.readAllBytes(written.toPath()));

			// a payload that does not parse is skipped, and the screens still hear of it
			byte[] notJson = "not json".getBytes(StandardCharsets.US_ASCII);
			// A little-endian header of three ints, 4, the payload length 8 and 1, comes before
			// the eight bytes of "not json".
			ByteBuffer json = ByteBuffer.allocate(12 + notJson.length).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(4).putInt(notJson.length).putInt(1).put(notJson);
			AtomicInteger told = new AtomicInteger();
			// The observer counts calls. It is removed in the finally block so the singleton
			// storage does not keep it for later tests.
			MessagesObserver observer = told::incrementAndGet;
			PSMessageStorage.getInstance().addObdserver(observer);
			try {
				f.messages.receiveMessage(new PSMessageJson(1, json.array()));
			} finally {
				PSMessageStorage.getInstance().removeObdserver(observer);
			}
			assertTrue(told.get() > 0);
		} finally {
			source.delete();
			written.delete();
			File csv = csvFor(cwd, name);
			if (csv != null) {
				csv.delete();
			}
		}
	}

	private static File csvFor(File dir, String name) {
		// Matches any name ending in _<name>.csv, so a prefix added by the writer does not matter.
		// It returns null when no file matches or the directory cannot be listed.
		File[] files = dir.listFiles((d, n) -> n.endsWith("_" + name + ".csv"));
		return files == null || files.length == 0 ? null : files[0];
	}

	private static String read(File file) {
		try {
			// Decodes with the platform default charset. Any read error gives an empty string, so
			// await keeps polling instead of throwing.
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
