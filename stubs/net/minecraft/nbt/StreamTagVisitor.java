// Stand-in for the game's streaming NBT visitor: here it is handed the parsed root compound.
package net.minecraft.nbt;

public interface StreamTagVisitor {
    void visitRoot(CompoundTag root);
}
