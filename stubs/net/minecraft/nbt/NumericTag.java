// Stand-in for the game's numeric tags: byte, short, int, long, float and double (types 1 to 6) in one.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

record NumericTag(int id, Number value) implements Tag {
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }
}
