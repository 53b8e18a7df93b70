// Stand-in for the game's NBT tag: its type id and its payload in the NBT binary format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int getId();

    void write(DataOutput out) throws IOException;
}
