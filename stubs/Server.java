// Stand-in server for unnamed.Main. java stubs/Server.java PORT ARG..., ARG: TYPE:text, -27:key or sleep:MS.

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class Server {

    private static byte[] key;
    private static int keyIndex;

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0])); Socket socket = server.accept()) {
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            for (int i = 1; i < args.length; i++) {
                String name = args[i].substring(0, args[i].indexOf(':'));
                String text = args[i].substring(name.length() + 1);
                if (name.equals("sleep")) {
                    Thread.sleep(Long.parseLong(text));
                } else if (name.equals("-27")) {
                    byte[] body = (" " + text).getBytes();
                    body[0] = (byte) (body.length - 1);
                    writeFrame(output, (byte) -27, body);
                    key = text.getBytes();
                    for (int k = 0; k < key.length - 1; k++) {
                        key[k + 1] ^= key[k];
                    }
                } else {
                    writeFrame(output, Byte.parseByte(name), text.getBytes());
                }
            }
        }
    }

    private static void writeFrame(DataOutputStream output, byte type, byte[] body) throws IOException {
        output.writeByte(encrypt(type));
        if (type == -16) {
            output.writeInt(body.length);
            output.write(body);
        } else {
            output.writeByte(encrypt((byte) (body.length >> 8)));
            output.writeByte(encrypt((byte) body.length));
            for (byte b : body) {
                output.writeByte(encrypt(b));
            }
        }
    }

    private static byte encrypt(byte value) {
        return key == null ? value : (byte) (value ^ key[keyIndex++ % key.length]);
    }
}
