// Stand-in for the game's chunk holder: the chunk that the server holds at a position.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder {
    private final ChunkAccess chunk;

    public ChunkHolder(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }
}
