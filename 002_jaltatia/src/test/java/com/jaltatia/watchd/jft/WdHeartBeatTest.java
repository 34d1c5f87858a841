/*
 * Plays watchd on loopback port 7010 to check the frames sent by WatchdCommon and WdHeartBeat. As
 * read here, a frame is "20", a native-order int of 4, the bytes of "asm" and a zero byte, then
 * ints for the interval. initializationComplete sends that header with 0 and closes. A WdHeartBeat
 * sends the header with its first interval, then only the next interval on the same connection.
 * When nothing listens, Send throws WdException with WD_COMMUNICATION_ERROR, and a later Send
 * connects and starts again with the header.
 */
package com.jaltatia.watchd.jft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.core.WatchdCommon;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

/** Heartbeat frames as the watchd daemon (a host part) receives them on 127.0.0.1:7010. */
class WdHeartBeatTest {

    @Test
    void initializationCompleteAndHeartbeatsReachWatchd() throws Exception {
        // The test needs port 7010 free; the try closes the socket so the next test finds nothing
        // listening.
        try (ServerSocket watchd = new ServerSocket(7010, 5, InetAddress.getLoopbackAddress())) {
            WatchdCommon.initializationComplete("asm");
            try (Socket s = watchd.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                assertArrayEquals("20".getBytes(), in.readNBytes(2));
                assertEquals(4, nativeInt(in));
                assertArrayEquals("asm\0".getBytes(), in.readNBytes(4));
                assertEquals(0, nativeInt(in));
                // -1 shows the sender closed the connection.
                assertEquals(-1, in.read()); // closed after the one heartbeat
            }

            WdHeartBeat hb = new WdHeartBeat("asm");
            // Both sends can finish before accept because the connection waits in the listen
            // backlog and the bytes are buffered.
            hb.Send(30);
            hb.Send(31);
            try (Socket s = watchd.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Skips the 10-byte header: 2 marker bytes, 4 length bytes, 4 name bytes.
                in.readNBytes(2 + 4 + 4);
                assertEquals(30, nativeInt(in));
                assertEquals(31, nativeInt(in)); // later beats: the interval only
            } finally {
                hb.Close();
            }
        }
    }

    @Test
    void noWatchdIsACommunicationError() {
        // Relies on nothing listening on 7010, since the sockets of the other tests are closed.
        WdException e = assertThrows(WdException.class, () -> new WdHeartBeat("asm").Send(30));
        assertEquals(WdReturnCodesEnum.WD_COMMUNICATION_ERROR, e.getReturnCode());
    }

    @Test
    void aSendAfterWatchdStartsRegisters() throws Exception {
        WdHeartBeat hb = new WdHeartBeat("asm");
        // A failed send leaves the object usable; the next Send below connects and sends a full
        // header.
        assertThrows(WdException.class, () -> hb.Send(30)); // watchd not listening yet
        try (ServerSocket watchd = new ServerSocket(7010, 5, InetAddress.getLoopbackAddress())) {
            hb.Send(31);
            try (Socket s = watchd.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                assertArrayEquals("20".getBytes(), in.readNBytes(2));
                in.readNBytes(4 + 4);
                assertEquals(31, nativeInt(in));
            } finally {
                hb.Close();
            }
        }
    }

    /**
     * Reads four bytes in platform byte order; on a little-endian machine 1E 00 00 00 gives 30.
     */
    private static int nativeInt(DataInputStream in) throws Exception {
        return ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.nativeOrder()).getInt();
    }
}
