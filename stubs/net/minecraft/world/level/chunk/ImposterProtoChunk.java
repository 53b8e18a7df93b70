// Stand-in for the game's ImposterProtoChunk: only its type is used here.
package net.minecraft.world.level.chunk;

public class ImposterProtoChunk extends ProtoChunk {
}
