// Stand-in for the game's NBT reader and writer: the NBT binary format, plain or in GZIP.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** The root: type byte 10, an empty name, then the compound's payload. */
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (CompoundTag) readPayload(10, in);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    /**
     * The accounter is ignored in this stub, where the game's reader uses it to count bytes and
     * nesting depth.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(in)));
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        write(tag, new DataOutputStream(gzip));
        gzip.finish();
    }

    /**
     * The game's parse hands the visitor each tag as it reads and can skip unwanted ones; this
     * stub reads the whole root first and passes it in one call.
     */
    public static void parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
        visitor.visitRoot(read(in));
    }

    private static Tag readPayload(int id, DataInput in) throws IOException {
        return switch (id) {
            case 1 -> new NumericTag(id, in.readByte());
            case 2 -> new NumericTag(id, in.readShort());
            case 3 -> new NumericTag(id, in.readInt());
            case 4 -> new NumericTag(id, in.readLong());
            case 5 -> new NumericTag(id, in.readFloat());
            case 6 -> new NumericTag(id, in.readDouble());
            case 7, 11, 12 -> {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = id == 7 ? in.readByte() : id == 11 ? in.readInt() : in.readLong();
                }
                yield new LongArrayTag(id, values);
            }
            case 8 -> new StringTag(in.readUTF());
            case 9 -> {
                int type = in.readByte();
                ListTag list = new ListTag(type);
                for (int i = in.readInt(); i > 0; i--) list.add(readPayload(type, in));
                yield list;
            }
            case 10 -> {
                CompoundTag tag = new CompoundTag();
                for (int type = in.readByte(); type != 0; type = in.readByte()) {
                    tag.put(in.readUTF(), readPayload(type, in));
                }
                yield tag;
            }
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
