/*
 * Hands out a fresh zero-capacity heap buffer on each call.
 */
package app.media;

import java.nio.ByteBuffer;

public class EmptyByteBuffers {

    public static ByteBuffer allocateEmpty() {
        return ByteBuffer.allocate(0);
    }
    
}
