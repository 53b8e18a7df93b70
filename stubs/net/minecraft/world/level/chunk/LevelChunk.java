// Stand-in for the game's LevelChunk: only its type is used here.
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
