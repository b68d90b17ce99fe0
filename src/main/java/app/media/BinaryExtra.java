/*
 * A WebSocket data frame whose opcode is preset to binary.
 */
package app.media;

import org.java_websocket.enums.Opcode;
import org.java_websocket.framing.DataFrame;

public class BinaryExtra extends DataFrame {
    public BinaryExtra() {
        super(Opcode.BINARY);
    }
}
