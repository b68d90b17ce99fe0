package app.media;

/**
 * A frame of one opcode; no extension is negotiated, so its reserved bits are clear.
 */
public class DataFrame implements Frame {
    final Opcode opcode;

    public DataFrame(Opcode opcode) {
        this.opcode = opcode;
    }

    @Override
    public boolean isRsv1() {
        return false;
    }

    @Override
    public boolean isRsv2() {
        return false;
    }

    @Override
    public boolean isRsv3() {
        return false;
    }
}
