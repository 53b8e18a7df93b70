// Stand-in for the game's tag type: here only the type id that a tag has on disk.
package net.minecraft.nbt;

public record TagType(int id) {
}
