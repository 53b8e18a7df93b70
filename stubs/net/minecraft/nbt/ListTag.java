// Stand-in for the game's list tag (type 9): a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    // The element type an empty list keeps, as it was read.
    private final int emptyType;

    public ListTag() {
        this(0);
    }

    ListTag(int emptyType) {
        this.emptyType = emptyType;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public int getId() {
        return 9;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? emptyType : get(0).getId());
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }
}
