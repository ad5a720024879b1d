/*
 * Feeds hand-built RTP packets from a local socket to the receiver on port 9000 and checks the
 * H.264 units that readBuffer returns. Single-unit packets carry a whole unit with its start code.
 * The IDR also travels as three fragments, and the tests check ordering, dropping and reassembly.
 */
package com.ralneno.aerialc.aerialapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoNetWorkSourceTest {

  private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
  private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
  private static final byte[] IDR = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
  private final VideoNetWorkSource source = new VideoNetWorkSource();
  private final DatagramSocket device;

  public VideoNetWorkSourceTest() throws Exception {
    device = new DatagramSocket();
  }

  @After public void tearDown() {
    source.stop();
    device.close();
  }

  /**
   * The header is version byte 0x80, payload type 96, the sequence number, timestamp seq x 6000
   * and source id 1, followed by head and payload[from, to).
   */
  private void send(int seq, byte[] head, byte[] payload, int from, int to) throws Exception {
    ByteBuffer packet = ByteBuffer.allocate(12 + head.length + to - from)
        .put((byte) 0x80).put((byte) 96).putShort((short) seq).putInt(seq * 6000).putInt(1)
        .put(head).put(payload, from, to - from);
    device.send(new DatagramPacket(packet.array(), packet.capacity(),
        InetAddress.getLoopbackAddress(), 9000));
  }

  private void sendUnit(int seq, byte[] nal) throws Exception {
    send(seq, new byte[]{0}, nal, 0, nal.length);
  }

  /** Sends the IDR in three fragments; first false leaves out the first one. */
  private void sendFragments(int seq, boolean first) throws Exception {
    if (first) {
      // 0x7c has 28 in its low five bits, which marks a fragment. 0x85 sets the start bit with
      // unit type 5, 0x05 marks a middle piece and 0x45 the end.
      send(seq, new byte[]{0x7c, (byte) 0x85}, IDR, 0, 6);
    }
    send(seq, new byte[]{0x7c, 0x05}, IDR, 6, 8);
    send(seq, new byte[]{0x7c, 0x45}, IDR, 8, 10);
  }

  private byte[] next() throws Exception {
    // Reads on another thread, so a receiver that never yields a unit fails the test after five
    // seconds instead of hanging it. Only the bytes up to the limit are compared.
    ByteBuffer buffer = CompletableFuture.supplyAsync(source::readBuffer).get(5, TimeUnit.SECONDS);
    return Arrays.copyOf(buffer.array(), buffer.limit());
  }

  @Test public void aListenerIsToldOfTheFirstPacketAndReceivingGoesOn() throws Exception {
    CompletableFuture<Boolean> received = new CompletableFuture<>();
    source.startUDPBroadCast(received::complete);
    sendUnit(1, SPS);
    sendUnit(2, PPS);
    sendFragments(3, true);
    sendUnit(4, IDR);
    assertTrue(received.get(5, TimeUnit.SECONDS));
    assertArrayEquals(SPS, next());
    assertArrayEquals(PPS, next());
  }

  @Test public void packetsComeOutAsNalUnitsParameterSetsFirst() throws Exception {
    source.start(9000);
    byte[] slice = {0, 0, 0, 1, 0x41, 9, 9};
    sendUnit(1, slice); // before the first SPS: dropped
    sendUnit(2, SPS);
    sendUnit(3, PPS);
    sendFragments(4, true);
    sendUnit(5, slice);
    sendFragments(6, false); // a broken run: dropped, and the stream waits for a key frame
    sendUnit(7, slice);
    sendFragments(8, true);
    sendUnit(9, slice);
    sendUnit(10, slice);
    // Expected order: sequence numbers 2 to 5 give SPS, PPS, IDR and slice, 7 is dropped along
    // with 6, and 8 gives the next IDR.
    assertArrayEquals(SPS, next());
    assertArrayEquals(PPS, next());
    assertArrayEquals(IDR, next());
    assertArrayEquals(slice, next());
    assertArrayEquals(IDR, next());
  }
}
