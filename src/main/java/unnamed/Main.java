/*
 * Connects to the host and port given as arguments, makes a Main the connection's listener, and
 * reads on a new Reader thread. Each callback prints the frame type or event, the body in the
 * default charset, and the progress text, reached through the static connection field.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

final class Main implements Connection.Listener {

    static Connection connection;

    public static void main(String[] args) throws IOException {
        connection = new Connection(new Socket(args[0], Integer.parseInt(args[1])));
        connection.listener = new Main();
        new Thread(new Reader(connection)).start();
    }

    @Override
    public void onFrame(Frame frame) throws IOException {
        // readAllBytes consumes the body stream, so the body can be read only once.
        System.out.println(frame.type() + ": " + new String(frame.body().readAllBytes()) + " " + connection.progress);
    }

    @Override
    public void onComplete() {
        System.out.println("complete " + connection.progress);
    }

    @Override
    public void onTimeout() {
        System.out.println("timeout " + connection.progress);
    }
}
