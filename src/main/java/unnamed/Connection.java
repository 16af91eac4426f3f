/*
 * Wraps a socket's input so that every read goes through stamp, which sets finished at end of
 * stream and otherwise records when the read happened. The other fields are package-visible state
 * for whatever reads frames. closeSocket closes the socket and clears it, after which getSocket
 * returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

final class Connection {

    interface Listener {
        void onFrame(Frame frame) throws IOException;

        void onComplete();

        void onTimeout();
    }

    private Socket socket;
    final DataInputStream input;
    Listener listener;
    boolean encrypted;
    byte[] key;
    int keyIndex;
    int bytesRead;
    int prefixBytes;
    String progress;
    long lastProgressTime;
    boolean finished;

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        input = new DataInputStream(new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                return stamp(super.read());
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return stamp(super.read(buffer, offset, length));
            }
        });
    }

    /**
     * Both read overloads return through here, so -1 from either one sets finished. An array read
     * that returns 0 still counts as progress.
     */
    private int stamp(int result) {
        if (result == -1) {
            finished = true;
        } else {
            lastProgressTime = System.currentTimeMillis();
        }
        return result;
    }

    boolean isOpen() {
        return !finished;
    }

    static byte decrypt(Connection connection, byte value) {
        // XORs the value with the key byte at keyIndex, cycling through the key and advancing one
        // byte per call. With key {1,3} and keyIndex 0, an input of 4 gives 5 and keyIndex becomes
        // 1.
        return (byte) (value ^ connection.key[connection.keyIndex++ % connection.key.length]);
    }

    static Socket getSocket(Connection connection) {
        return connection.socket;
    }

    static void closeSocket(Connection connection) {
        try {
            connection.socket.close();
        } catch (IOException ignored) {
        }
        // The socket is cleared even when close throws, so a null socket shows that closeSocket
        // has run.
        connection.socket = null;
    }
}
