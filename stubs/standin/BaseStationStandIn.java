package standin;

import java.io.*;
import java.net.*;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the base station, a device that this machine lacks. It speaks the base station
 * protocol on 127.0.0.1 only (TCP and UDP on the same port), keeps its own state and answers the
 * program from it. It is not a simulator: no radio, no timing.
 *
 * Run: {@code java stubs/standin/BaseStationStandIn.java <port> <keyfile> [testmode names...]}
 * (the key file is the user's key file, {@code key=<32 hex digits>}). Lines typed on its standard
 * input make it send what only a base station sends:
 * <pre>
 *   join UUID            device status: end device joined (status 2, join time, RSSI)
 *   leave UUID           device status: end device left (status 3)
 *   uplink UUID HEX      full uplink (0x0a) with RSSI
 *   log TEXT             log message
 *   sql NAME COLS ROW... JSON database result (COLS and each ROW are comma lists)
 *   file PATH            JSON file message(s), the content in fragments
 * </pre>
 * UUID = 32 hex digits. It acks every message it gets except acks and discovery (0x06), answers
 * each command with a 0x84 response (status 0; 2 for a short payload; 1 for what it cannot do: an
 * unknown command, parameter / SDR id or FPGA index, a run mode it does not offer, removing from an
 * unknown group, a SIB of the wrong length, schedule transfer of a device that has not joined),
 * acks each downlink / multicast downlink with a Downlink ack (0 for a joined device or a known
 * group, 0x82 otherwise), checks the tag frames in downlinks (first byte 0x88) against their CRC
 * and answers an AT command with a Log line. It prints one line for each message it gets.
 *
 * API for tests (stubs/ is a test source root):
 * <pre>
 *   new BaseStationStandIn(int port, File keyFile, List&lt;String&gt; testModes)
 *       port 0 = a free port; testModes null or empty = DEFAULT_TEST_MODES
 *   void start() throws IOException      listen (background daemon threads)
 *   int getPort()
 *   void handleLine(String line)         what a typed stdin line does
 *   List&lt;String&gt; getPrinted()             copy of every line printed so far
 *   void close()
 *   String getIdHex()                    base station id (uppercase hex, 16 bytes)
 *   int getChannel()                     base channel
 *   List&lt;Integer&gt; getBlacklist()          blacklisted channels
 *   Map&lt;Integer, List&lt;String&gt;&gt; getMulticastGroups()   group id -> device UUIDs (uppercase hex)
 *   Long getParameter(int id)            BS / UT parameter value, null for an unknown id
 *   Integer getSdrValue(int id)          SDR parameter value, null for an unknown id
 *   int getFpgaRegisterCount(); int getFpgaRegister(int index)
 *   byte[] getSib()                      SIB bytes as ReadSIB answers them
 *   int[] getScheduleTransfer(String uuid)   {flag, interval, window}, null if never set
 *   int getRunMode()                     0 stopped, 1 started, 2.. the test modes in order
 *   List&lt;String&gt; getTestModes()
 *   Set&lt;String&gt; getJoinedDevices()        UUIDs of the joined end devices
 *   int getGoodTagFrames(); int getBadTagFrames()
 *   int getAuthenticatedClients()        clients connected and authenticated now
 * </pre>
 * Printed lines start with "recv " for a received message, e.g. "recv Command GetBaseChannel
 * cmdId=3 payload=", "recv Downlink seq=1 ep=1 to=UUID data=HEX ack=0x00", "tag frame OK to=UUID
 * cmd=0x01 sub=0x00 len=12" / "tag frame BAD CRC ...", "auth accepted" / "auth refused", and
 * "sent ..." for typed lines.
 */
public class BaseStationStandIn {

	public static final List<String> DEFAULT_TEST_MODES = List.of("TX continuous", "RX continuous", "TX carrier");
	/** "STANDIN-BS-00001" in ASCII. */
	private static final byte[] ID = "STANDIN-BS-00001".getBytes(StandardCharsets.US_ASCII);
	private static final String[] COMMAND_NAMES = { "?", "SetBaseChannel", "GetBaseChannel",
			"ReadMulticastGroups", "AddDevicesToMulticastGroup", "RemoveDevicesFromMulticastGroup",
			"SetMulticastGroups", "BlacklistChannels", "RemoveBlacklistChannel", "ReadBlacklistedChannels",
			"SetBlacklistedChannels", "RunMode", "ATCommand", "FPGAReadRegisters", "FPGASetRegister",
			"Parameter", "SDRSet", "SetSIB0and1", "ReadSIB", "SetScheduleTransfer", "GetScheduleTransfer",
			"SetCurrentSettingsAsDefault" };
	/** Ids of bsparameters/parameters.csv and their start values. */
	private static final int[][] PARAMETERS = { { 1, 20 }, { 2, 100 }, { 3, 256 }, { 16, 10 }, { 17, 3 } };
	/** Ids of sdr/sdr_parameters.csv and their defaults. */
	private static final int[][] SDR = { { 1, 10 }, { 2, 0 }, { 3, 16 }, { 4, 20 }, { 5, 8 }, { 6, 0 } };
	/** Register defaults of fpga/fpga_registers.csv, one per register. */
	private static final int[] FPGA_DEFAULTS = { 0x00000A03, 0x00403200, 0x00000001 };
	private static final int STATUS_FAIL = 1;
	private static final int STATUS_BAD_PAYLOAD = 2;
	private static final int DL_ACK_NOT_FOUND = 0x82;
	private static final int TAG_FRAME_CMD = 0x88;
	private static final int TAG_BLOCK_SIZE = 256;
	private static final short RSSI = -60;
	private static final int FILE_FRAGMENT = 512;

	private final int requestedPort;
	private final File keyFile;
	private final List<String> testModes;
	private final SecureRandom random = new SecureRandom();
	private final List<String> printed = new ArrayList<>();
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private ServerSocket server;
	private DatagramSocket udp;
	private int msgIdCounter = 0;

	// State, guarded by this
	private int channel = 4000;
	private final List<Integer> blacklist = new ArrayList<>();
	private final Map<Integer, Set<String>> groups = new TreeMap<>();
	private final Map<Integer, Long> parameters = new LinkedHashMap<>();
	private final Map<Integer, Integer> sdr = new LinkedHashMap<>();
	private final int[] fpga = FPGA_DEFAULTS.clone();
	private byte[] sib = new Bytes().u16(100).u16(0xFFFF).u16(0).u16(1).u8(0).toByteArray();
	private final Map<String, int[]> scheduleTransfer = new HashMap<>();
	private final Map<String, Long> joined = new LinkedHashMap<>();
	private final Map<String, byte[]> pendingTagFrames = new HashMap<>();
	private int runMode = 0;
	private int uplinkCounter = 0;
	private int goodTagFrames = 0;
	private int badTagFrames = 0;

	public BaseStationStandIn(int port, File keyFile, List<String> testModes) {
		this.requestedPort = port;
		this.keyFile = keyFile;
		this.testModes = (testModes == null || testModes.isEmpty()) ? DEFAULT_TEST_MODES : new ArrayList<>(testModes);
		for (int[] p : PARAMETERS)
			parameters.put(p[0], (long) p[1]);
		for (int[] p : SDR)
			sdr.put(p[0], p[1]);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/standin/BaseStationStandIn.java <port> <keyfile> [testmode names...]");
			System.exit(2);
		}
		List<String> modes = Arrays.asList(args).subList(2, args.length);
		BaseStationStandIn standIn = new BaseStationStandIn(Integer.parseInt(args[0]), new File(args[1]), modes);
		standIn.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null)
			standIn.handleLine(line);
		// Input closed: keep serving until killed.
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- lifecycle

	public void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		for (int attempt = 0; udp == null; attempt++) {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(local, requestedPort));
			try {
				udp = new DatagramSocket(new InetSocketAddress(local, server.getLocalPort()));
			} catch (IOException e) {
				server.close();
				if (requestedPort != 0 || attempt == 10)
					throw e;
			}
		}
		daemon(this::acceptLoop, "standin-tcp");
		daemon(this::udpLoop, "standin-udp");
		print("stand-in base station " + getIdHex() + " listening on 127.0.0.1:" + getPort() + " (TCP and UDP)");
	}

	public int getPort() { return server.getLocalPort(); }

	public void close() {
		closeQuietly(server);
		closeQuietly(udp);
		for (Client c : clients)
			closeQuietly(c.socket);
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				daemon(() -> serve(s), "standin-client");
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[1500];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (p.getLength() >= 3 && (buf[2] & 0xFF) == 0x7f) {
					print("recv UDP Discovery from " + p.getSocketAddress());
					byte[] reply = msg(0x7f, ID);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} else {
					print("recv UDP " + hex(Arrays.copyOf(buf, p.getLength())));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	// ---------------------------------------------------------------- TCP link

	private class Client {
		final Socket socket;
		final OutputStream out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(byte[] message) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(message.length + 6).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(message.length).put(message).putShort((short) crc16(message, 0, message.length));
			out.write(b.array());
			out.flush();
		}
	}

	private void serve(Socket socket) {
		Client c = null;
		try {
			c = new Client(socket);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			c.send(msg(0x7f, ID));
			byte[] challenge = new byte[16];
			random.nextBytes(challenge);
			c.send(challenge);
			byte[] answer = readFrame(in);
			byte[] expected = encrypt(challenge);
			boolean ok = answer != null && expected != null && Arrays.equals(answer, expected);
			print(ok ? "auth accepted" : "auth refused");
			c.send(msg(0x00, new Bytes().u32(ok ? 1 : 0).toByteArray()));
			if (!ok)
				return;
			clients.add(c);
			while (true) {
				byte[] m = readFrame(in);
				if (m != null)
					handleMessage(c, m);
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			if (clients.remove(c))
				print("client disconnected");
			closeQuietly(socket);
		}
	}

	/** Reads one frame; null (after printing) for a frame with a bad CRC. */
	private byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		long length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
		if (length > 16 * 1024 * 1024) {
			print("frame too long: " + length);
			throw new EOFException();
		}
		byte[] message = new byte[(int) length];
		in.readFully(message);
		int crc = (in.readUnsignedByte()) | (in.readUnsignedByte() << 8);
		if (crc != crc16(message, 0, message.length)) {
			print("frame with bad CRC dropped: " + hex(message));
			return null;
		}
		return message;
	}

	private byte[] encrypt(byte[] challenge) {
		try (InputStream in = new FileInputStream(keyFile)) {
			Properties p = new Properties();
			p.load(in);
			byte[] key = parseHex(p.getProperty("key", "").trim());
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(challenge);
		} catch (Exception e) {
			print("cannot use key file " + keyFile + ": " + e);
			return null;
		}
	}

	private synchronized byte[] msg(int type, byte[] data) {
		int id = msgIdCounter++ & 0xFFFF;
		return new Bytes().u16(id).u8(type).raw(data).toByteArray();
	}

	/** Sends a message to every authenticated client. */
	private void broadcast(byte[] message) {
		if (clients.isEmpty())
			print("no client connected");
		for (Client c : clients) {
			try {
				c.send(message);
			} catch (IOException e) {
				closeQuietly(c.socket);
			}
		}
	}

	// ---------------------------------------------------------------- received messages

	private void handleMessage(Client c, byte[] m) throws IOException {
		if (m.length < 3) {
			print("recv short message " + hex(m));
			return;
		}
		ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		int msgId = b.getShort() & 0xFFFF;
		int type = b.get() & 0xFF;
		byte[] data = Arrays.copyOfRange(m, 3, m.length);
		if (type == 0x06) {
			print("recv Ack msgId=" + msgId + " acked=" + (data.length >= 2 ? (b.getShort() & 0xFFFF) : -1));
			return;
		}
		if (type == 0x7f) {
			print("recv Discovery msgId=" + msgId);
			return;
		}
		byte[] reply;
		try {
			if (type == 0x04) {
				reply = handleCommand(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
			} else if (type == 0x02 || type == 0x03) {
				reply = handleDownlink(type, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
			} else {
				print(String.format("recv type=0x%02x msgId=%d data=%s", type, msgId, hex(data)));
				reply = null;
			}
		} catch (BufferUnderflowException e) {
			print(String.format("recv malformed type=0x%02x msgId=%d data=%s", type, msgId, hex(data)));
			reply = null;
		}
		c.send(msg(0x06, new Bytes().u16(msgId).toByteArray()));
		if (reply != null)
			c.send(reply);
		if (type == 0x04 && data.length >= 4 && data[2] == 0x0c && data[3] == 0)
			c.send(msg(0x07, "OK".getBytes(StandardCharsets.US_ASCII)));
	}

	private byte[] handleDownlink(int type, ByteBuffer b) {
		int seq = b.getShort() & 0xFFFF;
		int endpoint = b.get() & 0xFF;
		int status;
		byte[] payload;
		if (type == 0x02) {
			byte[] target = new byte[16];
			b.get(target);
			payload = rest(b);
			String uuid = hex(target);
			synchronized (this) {
				status = joined.containsKey(uuid) ? 0 : DL_ACK_NOT_FOUND;
			}
			print(String.format("recv Downlink seq=%d ep=%d to=%s data=%s ack=0x%02x", seq, endpoint, uuid, hex(payload), status));
			if (payload.length > 0 && (payload[0] & 0xFF) == TAG_FRAME_CMD)
				tagChunk(uuid, Arrays.copyOfRange(payload, 1, payload.length));
		} else {
			int group = b.getShort() & 0xFFFF;
			payload = rest(b);
			synchronized (this) {
				status = groups.containsKey(group) ? 0 : DL_ACK_NOT_FOUND;
			}
			print(String.format("recv MulticastDownlink seq=%d ep=%d group=%d data=%s ack=0x%02x", seq, endpoint, group, hex(payload), status));
		}
		return msg(0x08, new Bytes().u32(seq).u32(status).toByteArray());
	}

	/**
	 * Tag frames (UUCommand.toArrayWithBlockSize): [pad] payload | crc u16 LE | cmd | subCmd |
	 * payload length u16 LE. TagWriteController sends a frame in chunks of 256 bytes, each in a
	 * downlink whose first byte is 0x88; a full chunk that does not end a frame waits for the next.
	 */
	private void tagChunk(String uuid, byte[] chunk) {
		byte[] frame;
		synchronized (this) {
			byte[] before = pendingTagFrames.remove(uuid);
			frame = before == null ? chunk : concat(before, chunk);
			if (!frameComplete(frame) && chunk.length == TAG_BLOCK_SIZE) {
				pendingTagFrames.put(uuid, frame);
				return;
			}
		}
		String problem = null;
		int n = frame.length;
		int len = n >= 6 ? (frame[n - 2] & 0xFF) | ((frame[n - 1] & 0xFF) << 8) : -1;
		if (!frameComplete(frame)) {
			problem = "length";
		} else {
			int pad = len & 1;
			int crc = (frame[pad + len] & 0xFF) | ((frame[pad + len + 1] & 0xFF) << 8);
			if (crc != crc16(frame, pad, pad + len))
				problem = "CRC";
		}
		synchronized (this) {
			goodTagFrames += problem == null ? 1 : 0;
			badTagFrames += problem == null ? 0 : 1;
		}
		String cmd = n >= 4 ? String.format("cmd=0x%02x sub=0x%02x", frame[n - 4] & 0xFF, frame[n - 3] & 0xFF) : "";
		print("tag frame " + (problem == null ? "OK" : "BAD " + problem) + " to=" + uuid + " " + cmd + " len=" + len);
	}

	private static boolean frameComplete(byte[] f) {
		if (f.length < 6)
			return false;
		int len = (f[f.length - 2] & 0xFF) | ((f[f.length - 1] & 0xFF) << 8);
		return f.length == ((len + 7) & ~1);
	}

	// ---------------------------------------------------------------- commands

	private byte[] handleCommand(ByteBuffer b) {
		int cmdId = b.getShort() & 0xFFFF;
		int cmdType = b.getShort() & 0xFFFF;
		byte[] payload = rest(b);
		ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		Bytes r = new Bytes();
		int status;
		synchronized (this) {
			try {
				status = command(cmdType, p, r);
			} catch (BufferUnderflowException e) {
				status = STATUS_BAD_PAYLOAD;
				r.reset();
			}
		}
		String name = cmdType < COMMAND_NAMES.length ? COMMAND_NAMES[cmdType] : String.format("0x%02x", cmdType);
		String text = cmdType == 0x0c ? " text=" + new String(payload, StandardCharsets.US_ASCII) : "";
		print("recv Command " + name + " cmdId=" + cmdId + " payload=" + hex(payload) + text
				+ (status != 0 ? " status=" + status : ""));
		return msg(0x84, new Bytes().u16(cmdId).u16(cmdType).u8(status).raw(r.toByteArray()).toByteArray());
	}

	/** Runs one command on the state (caller holds the lock); writes the answer to r. */
	private int command(int cmdType, ByteBuffer p, Bytes r) {
		switch (cmdType) {
		case 0x01:
			channel = p.getShort() & 0xFFFF;
			return 0;
		case 0x02:
			r.u16(channel);
			return 0;
		case 0x03:
			r.u16(groups.size());
			for (Map.Entry<Integer, Set<String>> g : groups.entrySet()) {
				r.u16(g.getKey()).u16(g.getValue().size());
				for (String uuid : g.getValue())
					r.raw(parseHex(uuid));
			}
			return 0;
		case 0x04:
		case 0x05:
		case 0x06: {
			Map<Integer, List<String>> given = readGroups(p);
			if (cmdType == 0x06)
				groups.clear();
			int status = 0;
			for (Map.Entry<Integer, List<String>> g : given.entrySet()) {
				if (cmdType == 0x05) {
					Set<String> set = groups.get(g.getKey());
					if (set == null) {
						status = STATUS_FAIL;
					} else {
						set.removeAll(g.getValue());
					}
				} else {
					groups.computeIfAbsent(g.getKey(), k -> new LinkedHashSet<>()).addAll(g.getValue());
				}
			}
			return status;
		}
		case 0x07:
		case 0x08:
		case 0x0a: {
			List<Integer> given = new ArrayList<>();
			for (int n = p.getShort() & 0xFFFF; n > 0; n--)
				given.add(p.getShort() & 0xFFFF);
			if (cmdType == 0x0a)
				blacklist.clear();
			for (Integer ch : given) {
				blacklist.remove(ch);
				if (cmdType != 0x08)
					blacklist.add(ch);
			}
			return 0;
		}
		case 0x09:
			r.u16(blacklist.size());
			for (int ch : blacklist)
				r.u16(ch);
			return 0;
		case 0x0b: {
			int set = p.get() & 0xFF;
			int mode = p.get() & 0xFF;
			boolean valid = mode < 2 + testModes.size();
			if (set == 1 && valid)
				runMode = mode;
			r.u8(runMode).u8(testModes.size());
			for (int i = 0; i < testModes.size(); i++) {
				byte[] name = testModes.get(i).getBytes(StandardCharsets.US_ASCII);
				r.u8(2 + i).u8(name.length).raw(name);
			}
			return set == 1 && !valid ? STATUS_FAIL : 0;
		}
		case 0x0c:
			return 0;
		case 0x0d: {
			int index = p.get() & 0xFF;
			r.u8(index);
			if (index == 0xFF) {
				for (int v : fpga)
					r.raw(ByteBuffer.allocate(4).putInt(v).array());
				return 0;
			}
			r.u32(index < fpga.length ? fpga[index] : 0);
			return index < fpga.length ? 0 : STATUS_FAIL;
		}
		case 0x0e: {
			int index = p.get() & 0xFF;
			int value = p.getInt();
			if (index < fpga.length)
				fpga[index] = value;
			r.u8(index).u32(index < fpga.length ? value : 0);
			return index < fpga.length ? 0 : STATUS_FAIL;
		}
		case 0x0f: {
			int set = p.get() & 0xFF;
			int id = p.getShort() & 0xFFFF;
			if (!parameters.containsKey(id)) {
				r.u16(id).s64(0);
				return STATUS_FAIL;
			}
			if (set == 1)
				parameters.put(id, p.getLong());
			r.u16(id).s64(parameters.get(id));
			return 0;
		}
		case 0x10: {
			int id = p.getShort() & 0xFFFF;
			int value = p.getInt();
			if (!sdr.containsKey(id))
				return STATUS_FAIL;
			sdr.put(id, value);
			return 0;
		}
		case 0x11: {
			byte[] given = rest(p);
			if (!validSib(given))
				return STATUS_FAIL;
			sib = given;
			return 0;
		}
		case 0x12:
			r.raw(sib);
			return 0;
		case 0x13:
		case 0x14: {
			byte[] target = new byte[16];
			p.get(target);
			String uuid = hex(target);
			if (cmdType == 0x13) {
				int[] config = { p.get() & 0xFF, p.getShort() & 0xFFFF, p.getShort() & 0xFFFF };
				if (joined.containsKey(uuid))
					scheduleTransfer.put(uuid, config);
			} else {
				int[] config = scheduleTransfer.getOrDefault(uuid, new int[3]);
				r.raw(target).u8(config[0]).u16(config[1]).u16(config[2]);
			}
			return joined.containsKey(uuid) ? 0 : STATUS_FAIL;
		}
		case 0x15:
			return 0;
		default:
			return STATUS_FAIL;
		}
	}

	private static Map<Integer, List<String>> readGroups(ByteBuffer p) {
		Map<Integer, List<String>> given = new LinkedHashMap<>();
		for (int n = p.getShort() & 0xFFFF; n > 0; n--) {
			int id = p.getShort() & 0xFFFF;
			List<String> devices = new ArrayList<>();
			for (int d = p.getShort() & 0xFFFF; d > 0; d--) {
				byte[] uuid = new byte[16];
				p.get(uuid);
				devices.add(hex(uuid));
			}
			given.put(id, devices);
		}
		return given;
	}

	/** SIB0 is 9 bytes; with SIB1 present 8 more plus 2 per neighbour cell. */
	private static boolean validSib(byte[] s) {
		if (s.length < 9)
			return false;
		if (s[8] == 0)
			return s.length == 9;
		if (s.length < 17)
			return false;
		int cells = (s[15] & 0xFF) | ((s[16] & 0xFF) << 8);
		return s.length == 17 + 2 * cells;
	}

	// ---------------------------------------------------------------- typed lines

	public void handleLine(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
			case "join":
			case "leave": {
				String uuid = uuid(w[1]);
				boolean join = w[0].equals("join");
				long time;
				synchronized (this) {
					if (join)
						joined.put(uuid, System.currentTimeMillis() / 1000);
					Long t = join ? joined.get(uuid) : joined.remove(uuid);
					time = t != null ? t : System.currentTimeMillis() / 1000;
				}
				broadcast(msg(0x05, new Bytes().u8(0).raw(parseHex(uuid)).u8(join ? 2 : 3).u32(time).u16(RSSI).toByteArray()));
				print("sent " + w[0] + " " + uuid);
				break;
			}
			case "uplink": {
				String uuid = uuid(w[1]);
				byte[] payload = w.length > 2 ? parseHex(w[2]) : new byte[0];
				int appId;
				synchronized (this) {
					appId = uplinkCounter++;
				}
				broadcast(msg(0x0a, new Bytes().u32(34).u32(payload.length).u32(1).u32(appId)
						.u32(System.currentTimeMillis() / 1000).u16(0).u16(1).u16(RSSI).raw(parseHex(uuid)).raw(payload)
						.toByteArray()));
				print("sent uplink " + uuid + " " + hex(payload));
				break;
			}
			case "log": {
				String text = line.trim().substring(3).trim();
				broadcast(msg(0x07, text.getBytes(StandardCharsets.US_ASCII)));
				print("sent log " + text);
				break;
			}
			case "sql": {
				StringBuilder json = new StringBuilder("{\"database\":{\"name\":").append(quote(w[1])).append(",\"columns\":[");
				String[] cols = w[2].split(",");
				for (int i = 0; i < cols.length; i++)
					json.append(i > 0 ? "," : "").append(quote(cols[i]));
				json.append("],\"results\":[");
				for (int i = 3; i < w.length; i++)
					json.append(i > 3 ? "," : "").append(quote(w[i]));
				sendJson(json.append("]}}").toString());
				print("sent sql " + w[1] + " rows=" + (w.length - 3));
				break;
			}
			case "file": {
				File f = new File(line.trim().substring(4).trim());
				byte[] content = Files.readAllBytes(f.toPath());
				int offset = 0;
				do {
					byte[] part = Arrays.copyOfRange(content, offset, Math.min(content.length, offset + FILE_FRAGMENT));
					sendJson("{\"file\":{\"filename\":" + quote(f.getName()) + ",\"content\":"
							+ quote(Base64.getUrlEncoder().encodeToString(part)) + ",\"fragment_offset\":" + offset + "}}");
					offset += FILE_FRAGMENT;
				} while (offset < content.length);
				print("sent file " + f.getName() + " bytes=" + content.length);
				break;
			}
			case "":
				break;
			default:
				print("unknown line; use: join UUID | leave UUID | uplink UUID HEX | log TEXT | sql NAME COLS ROW... | file PATH");
			}
		} catch (IOException | RuntimeException e) {
			print("cannot do '" + line + "': " + e);
		}
	}

	private void sendJson(String json) {
		byte[] payload = json.getBytes(StandardCharsets.UTF_8);
		broadcast(msg(0x09, new Bytes().u32(4).u32(payload.length).u32(1).raw(payload).toByteArray()));
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else
				b.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
		}
		return b.append('"').toString();
	}

	private static String uuid(String s) {
		if (!s.matches("[0-9a-fA-F]{32}"))
			throw new IllegalArgumentException("UUID must be 32 hex digits");
		return s.toUpperCase();
	}

	// ---------------------------------------------------------------- getters for tests

	public List<String> getPrinted() {
		synchronized (printed) { return new ArrayList<>(printed); }
	}

	public String getIdHex() { return hex(ID); }
	public synchronized int getChannel() { return channel; }
	public synchronized List<Integer> getBlacklist() { return new ArrayList<>(blacklist); }

	public synchronized Map<Integer, List<String>> getMulticastGroups() {
		Map<Integer, List<String>> copy = new TreeMap<>();
		groups.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
		return copy;
	}

	public synchronized Long getParameter(int id) { return parameters.get(id); }
	public synchronized Integer getSdrValue(int id) { return sdr.get(id); }
	public int getFpgaRegisterCount() { return fpga.length; }
	public synchronized int getFpgaRegister(int index) { return fpga[index]; }
	public synchronized byte[] getSib() { return sib.clone(); }

	public synchronized int[] getScheduleTransfer(String uuid) {
		int[] config = scheduleTransfer.get(uuid.toUpperCase());
		return config == null ? null : config.clone();
	}

	public synchronized int getRunMode() { return runMode; }
	public List<String> getTestModes() { return new ArrayList<>(testModes); }
	public synchronized Set<String> getJoinedDevices() { return new LinkedHashSet<>(joined.keySet()); }
	public synchronized int getGoodTagFrames() { return goodTagFrames; }
	public synchronized int getBadTagFrames() { return badTagFrames; }
	public int getAuthenticatedClients() { return clients.size(); }

	// ---------------------------------------------------------------- helpers

	private void print(String line) {
		synchronized (printed) { printed.add(line); }
		System.out.println(line);
	}

	/** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over data[from..to). */
	static int crc16(byte[] data, int from, int to) {
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static byte[] rest(ByteBuffer b) {
		byte[] r = new byte[b.remaining()];
		b.get(r);
		return r;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02X", x & 0xFF));
		return b.toString();
	}

	static byte[] parseHex(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd number of hex digits");
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	/** Little-endian byte writer. */
	private static class Bytes extends ByteArrayOutputStream {
		Bytes u8(int v) {
			write(v);
			return this;
		}

		Bytes u16(int v) { return u8(v).u8(v >>> 8); }

		Bytes u32(long v) { return u16((int) v).u16((int) (v >>> 16)); }

		Bytes s64(long v) { return u32(v).u32(v >>> 32); }

		Bytes raw(byte[] b) {
			write(b, 0, b.length);
			return this;
		}
	}
}
