// Stand-in for the game's ChunkAccess: only its type is used here.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
