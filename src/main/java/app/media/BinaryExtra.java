package app.media;

/**
 * Data frame whose opcode is always BINARY.
 */
public class BinaryExtra extends DataFrame {
    public BinaryExtra() {
        super(Opcode.BINARY);
    }
}
