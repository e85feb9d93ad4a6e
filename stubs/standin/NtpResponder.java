// Stand-in for an NTP server (the host of the app's NTP setting): answers NTP client requests
// (mode 3) with server replies (mode 4) stamped with this machine's clock, on 127.0.0.1 over UDP.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

public class NtpResponder {

  /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
  private static final long SECONDS_1900_TO_1970 = 2208988800L;
  private static final int PACKET_SIZE = 48;

  private final DatagramSocket socket;
  private final Thread thread;
  private final AtomicInteger requests = new AtomicInteger();
  private volatile boolean running = true;

  /** Starts answering on 127.0.0.1; port 0 picks a free port. */
  public NtpResponder(int port) throws IOException {
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    thread = new Thread(this::serve, "ntp-responder");
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public void stop() {
    running = false;
    socket.close();
    try {
      thread.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** How many client requests (mode 3) were answered. */
  public int countRequests() {
    return requests.get();
  }

  private void serve() {
    byte[] buffer = new byte[512];
    while (running) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(packet);
      } catch (SocketException closed) {
        return;
      } catch (IOException e) {
        continue;
      }
      long receivedAt = System.currentTimeMillis();
      byte[] request = packet.getData();
      if (packet.getLength() < PACKET_SIZE || (request[packet.getOffset()] & 0x07) != 3) {
        continue; // not a client request
      }
      int offset = packet.getOffset();
      int version = (request[offset] >> 3) & 0x07;
      byte[] reply = new byte[PACKET_SIZE];
      reply[0] = (byte) ((0 << 6) | ((version == 0 ? 4 : version) << 3) | 4); // LI 0, mode 4
      reply[1] = 1; // stratum 1: primary reference
      reply[2] = request[offset + 2]; // poll, as asked
      reply[3] = (byte) -20; // precision about a microsecond
      // root delay (4..7) and root dispersion (8..11) stay 0
      reply[12] = 'L';
      reply[13] = 'O';
      reply[14] = 'C';
      reply[15] = 'L';
      // The reference time here is the moment this request arrived, so it changes with every
      // reply. Under the NTP standard, a server puts in this field the time its own clock was last
      // set or corrected. That value stays fixed between clock updates and comes before the
      // receive time.
      writeTimestamp(reply, 16, receivedAt); // reference time
      System.arraycopy(request, offset + 40, reply, 24, 8); // originate = client's transmit
      writeTimestamp(reply, 32, receivedAt); // receive
      writeTimestamp(reply, 40, System.currentTimeMillis()); // transmit
      // Counted before the send, so a client that has its answer always sees it counted.
      requests.incrementAndGet();
      try {
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      } catch (IOException e) {
        if (!running) {
          return;
        }
      }
    }
  }

  /** Writes Java milliseconds as a 64-bit NTP timestamp (seconds since 1900, 32-bit fraction). */
  private static void writeTimestamp(byte[] out, int at, long millis) {
    long seconds = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
    long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
    for (int i = 3; i >= 0; i--) {
      out[at + i] = (byte) (seconds & 0xFF);
      seconds >>>= 8;
    }
    for (int i = 7; i >= 4; i--) {
      out[at + i] = (byte) (fraction & 0xFF);
      fraction >>>= 8;
    }
  }
}
