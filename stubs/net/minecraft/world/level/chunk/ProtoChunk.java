// Stand-in for the game's ProtoChunk: only its type is used here.
package net.minecraft.world.level.chunk;

public class ProtoChunk extends ChunkAccess {
}
