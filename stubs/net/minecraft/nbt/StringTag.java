// Stand-in for the game's string tag (type 8).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static final TagType TYPE = new TagType(8);

    @Override
    public int getId() {
        return TYPE.id();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }
}
