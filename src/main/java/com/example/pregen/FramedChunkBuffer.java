package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Collects a chunk's compressed NBT and frames it the way a region file stores a chunk. */
final class FramedChunkBuffer extends ByteArrayOutputStream {
    private final int compression;

    FramedChunkBuffer(int compression) {
        this.compression = compression;
    }

    /**
     * The frame, at position 0: a 4-byte big-endian length, the compression id byte, then the
     * compressed NBT. The length counts the compression byte and the compressed bytes, not itself.
     */
    ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.allocate(Integer.BYTES + 1 + count);
        frame.putInt(count + 1).put((byte) compression).put(buf, 0, count);
        return frame.flip();
    }
}
