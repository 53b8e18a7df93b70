// Stand-in for the game's long array tag (type 12); byte and int arrays (types 7 and 11) share it,
// widened to longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final int id;
    final long[] values;

    public LongArrayTag(long[] values) {
        this(12, values);
    }

    /**
     * The game keeps byte arrays (7) and int arrays (11) in classes of their own; here this class
     * carries all three ids.
     */
    LongArrayTag(int id, long[] values) {
        this.id = id;
        this.values = values;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long value : values) {
            if (id == 7) out.writeByte((int) value);
            else if (id == 11) out.writeInt((int) value);
            else out.writeLong(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && other.id == id && Arrays.equals(other.values, values);
    }

    @Override
    public int hashCode() {
        return 31 * id + Arrays.hashCode(values);
    }
}
