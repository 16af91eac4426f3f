/*
 * Reads frames from a shared Connection on its own thread until the connection closes or a read
 * fails. Each frame is a type byte, then a 4-byte length for type -16 or a 2-byte length
 * otherwise, then the body. When encryption is on, the type byte, the 2-byte length and the
 * short-frame body pass through Connection.decrypt. Type -27 frames install a key and turn
 * decryption on; other frames go to the listener. Progress fields on the Connection are updated as
 * bytes arrive, and on failure the listener is told and the socket closed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

final class Reader implements Runnable {

    private Connection connection;

    Reader(Connection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            while (connection.isOpen()) {
                byte type = connection.input.readByte();
                // The type is decrypted first because it decides how the rest of the frame is laid
                // out.
                if (connection.encrypted) type = Connection.decrypt(connection, type);
                byte[] body;
                if (type == -16) {
                    int length = connection.input.readInt();
                    body = readBody(length);

                    // Adds 5 for the header: one type byte plus the 4-byte length.
                    connection.bytesRead += (length + 5);
                    int total = connection.bytesRead + connection.prefixBytes;
                    // Formats kilobytes with one decimal digit, e.g. total 2560 gives 2 and
                    // 512/102 = 5, so "2.5Kb".
                    connection.progress = total / 1024 + "." + (total % 1024) / 102 + "Kb";
                } else {
                    int length;
                    if (connection.encrypted) {
                        byte h = connection.input.readByte();
                        byte l = connection.input.readByte();
                        // Big-endian: each byte is decrypted in stream order, then masked to
                        // unsigned before combining.
                        length = ((Connection.decrypt(connection, h) & 255) << 8) | (Connection.decrypt(connection, l) & 255);
                    } else {
                        length = connection.input.readUnsignedShort();
                    }
                    body = new byte[length];

                    int count;
                    int read = 0;
                    while (read < length && (count = connection.input.read(body, read, length - read)) != -1) {
                        read += count;
                        // The 5 header bytes are added only on the first chunk, where read equals
                        // count.
                        connection.bytesRead += count + (read == count ? 5 : 0);
                        int total = connection.bytesRead + connection.prefixBytes;
                        connection.progress = total / 1024 + "." + (total % 1024) / 102 + "Kb";
                    }
                    if (read < length) throw new EOFException();
                    if (connection.encrypted) {
                        for (int i = 0; i < body.length; i++) {
                            body[i] = Connection.decrypt(connection, body[i]);
                        }
                    }
                }

                Frame frame = new Frame(type, body);
                // Exceptions from frame handling are printed so that one bad frame does not end
                // the loop.
                try {
                    if (type == -27) {
                        applyKey(frame);
                    } else {
                        connection.listener.onFrame(frame);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ignored) {
            // Zeroing lastProgressTime makes the elapsed-time check below exceed 500 ms, so the
            // listener gets onTimeout.
            if (!connection.finished) connection.lastProgressTime = 0L;
            connection.finished = true;
        }

        if (connection.finished) {
            if (connection.listener != null) {
                if (System.currentTimeMillis() - connection.lastProgressTime > 500L) {
                    connection.listener.onTimeout();
                } else {
                    connection.listener.onComplete();
                }
            }
            if (Connection.getSocket(connection) != null) {
                Connection.closeSocket(connection);
            }
        }
    }

    private byte[] readBody(int length) throws IOException {
        if (length < 0) throw new IOException("Invalid frame length: " + length);
        byte[] buffer = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            if (read == buffer.length) {
                // Grows by doubling, capped at length, e.g. 20000 goes 8192, 16384, 20000; the
                // long cast keeps the doubling from overflowing.
                buffer = Arrays.copyOf(buffer, (int) Math.min(length, (long) buffer.length * 2));
            }
            int count = connection.input.read(buffer, read, buffer.length - read);
            if (count == -1) throw new EOFException();
            read += count;
        }
        return buffer;
    }

    private void applyKey(Frame frame) throws IOException {

        int size = frame.body().readByte();
        connection.key = new byte[size];
        for (int i = 0; i < size; i++) {
            connection.key[i] = frame.body().readByte();
        }
        // Each byte becomes the XOR of all earlier original bytes with itself, e.g. 1,2,4 becomes
        // 1,3,7.
        for (int i = 0; i < connection.key.length - 1; i++) {
            connection.key[i + 1] ^= connection.key[i];
        }

        connection.encrypted = true;
    }
}
