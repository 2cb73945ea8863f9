/*
 * Discovers base stations on the local network: one call sends a single UDP request, then until
 * the deadline parses each reply into the results map, keyed by device id in hex. Unparsable
 * replies are skipped, and an I/O failure ends the search early but keeps what was already found.
 */
package bratatix.wp.psconnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageDiscovery;
import bratatix.wp.model.messages.PSMessageFactory;
import bratatix.wp.util.ApplicationLogger;

/**
 * Finds base stations by UDP: sends an empty Discovery message to the discovery address (system
 * property wp.discoveryAddress, default 255.255.255.255) and collects the replies for the wait
 * time.
 */
public class UUBaseFinder {

    private HashMap<String, InetAddress> results = new HashMap<>();

    /**
     * Blocks for waitMs milliseconds.
     */
    public void findBaseStations(int port, int waitMs) {
        // Each search starts from an empty map.
        results.clear();
        long end = System.currentTimeMillis() + waitMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Needed to send to a broadcast address such as the default one.
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName(System.getProperty("wp.discoveryAddress", "255.255.255.255"));
            byte[] request = new PSMessageDiscovery().toBytes();
            socket.send(new DatagramPacket(request, request.length, address, port));

            PSMessageFactory factory = new PSMessageFactory();
            byte[] buffer = new byte[1500];
            long left;
            // The remaining time is recomputed each round, so the whole search stays within
            // waitMs. With waitMs 2000 and a reply after 500 ms, the next receive waits at most
            // 1500 ms. left is above zero here, so the timeout is never 0, which would mean no
            // timeout.
            while ((left = end - System.currentTimeMillis()) > 0) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                try {
                    // Copied to the packet's length because the buffer is reused and may still
                    // hold bytes of a longer earlier reply.
                    PSMessage message = factory.createMessageFromBytes(Arrays.copyOf(buffer, packet.getLength()));
                    // Replies with an empty device id are skipped, and a station that replies
                    // twice keeps its latest address.
                    if (message instanceof PSMessageDiscovery && ((PSMessageDiscovery) message).getDeviceId().length > 0) {
                        results.put(DatatypeConverter.printHexBinary(((PSMessageDiscovery) message).getDeviceId()),
                                packet.getAddress());
                    }
                } catch (RuntimeException e) {
                    ApplicationLogger.debug("Discovery: ignored reply from " + packet.getAddress());
                }
            }
        } catch (IOException e) {
            ApplicationLogger.debug("Discovery failed: " + e);
        }
    }

    /**
     * Hex base station id -> address it replied from.
     */
    public HashMap<String, InetAddress> getResults() {
        // The live map, which the next findBaseStations empties.
        return results;
    }
}
