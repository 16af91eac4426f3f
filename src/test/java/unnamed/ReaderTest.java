/*
 * Runs a Reader against a loopback peer that sends fixed bytes, captures what Main prints, and
 * compares the printed lines. Every run starts with prefixBytes 1010, which the expected progress
 * texts assume, and every run must end with the connection's socket cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class ReaderTest {

    private static String read(long sleep, int... bytes) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ServerSocket server = new ServerSocket(0);
        Main.connection = new Connection(new Socket("localhost", server.getLocalPort()));
        Main.connection.listener = new Main();
        Main.connection.prefixBytes = 1010;
        Thread thread = new Thread(new Reader(Main.connection));
        System.setOut(new PrintStream(printed, true));
        thread.start();
        try (server; Socket peer = server.accept()) {
            byte[] data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
            peer.getOutputStream().write(data);
            // With sleep below zero, linger is on with a zero timeout, so closing resets the
            // connection instead of ending it normally.
            peer.setSoLinger(sleep < 0, 0);
            Thread.sleep(Math.max(sleep, 0));
        }
        // Bounds the wait so that a hung Reader fails the socket assertion instead of blocking the
        // test.
        thread.join(5000);
        System.setOut(out);
        assertNull(Connection.getSocket(Main.connection));
        return printed.toString();
    }

    @Test
    public void readsShortAndLongFramesInOrderThenCompletes() throws Exception {
        // Type 1 carries a two-byte length and type -16 a four-byte length. After the last frame,
        // end of stream is expected to print complete.
        assertEquals("1: hi 0.9Kb\n-16: yo 1.0Kb\ncomplete 1.0Kb\n",
                read(0, 1, 0, 2, 'h', 'i', -16, 0, 0, 0, 2, 'y', 'o'));
    }

    @Test
    public void decryptsAfterKeyFrame() throws Exception {
        // The -27 frame is not printed. Later bytes are XORed alternately with 1 and 3, except the
        // -16 frame's length and body, which stay plain.
        assertEquals("5: ok 1.0Kb\n-16: go 1.0Kb\ncomplete 1.0Kb\n",
                read(0, -27, 0, 3, 2, 1, 2,
                        5 ^ 1, 0 ^ 3, 2 ^ 1, 'o' ^ 3, 'k' ^ 1,
                        -16 ^ 3, 0, 0, 0, 2, 'g', 'o'));
    }

    @Test
    public void stalledOrResetPeerGivesTimeout() throws Exception {
        // Both a 700 ms stall before close and a reset are expected to print timeout instead of
        // complete.
        for (long sleep : new long[] {700, -1}) {
            assertEquals("7: z 0.9Kb\ntimeout 0.9Kb\n", read(sleep, 7, 0, 1, 'z'));
        }
    }
}
