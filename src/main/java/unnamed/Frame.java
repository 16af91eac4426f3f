/*
 * Holds a frame's type byte and a readable stream over its body.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

record Frame(byte type, DataInputStream body) {

    Frame(byte type, byte[] body) {
        this(type, new DataInputStream(new ByteArrayInputStream(body)));
    }
}
