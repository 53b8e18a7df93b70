// Stand-in for the game's region file, with the mod's invoker applied. The region-file layout: a
// header of 1024 sector offsets and 1024 timestamps, then 4 KiB sectors; each chunk is a frame of a
// 4-byte length (the compression byte and the compressed bytes), the compression id, the compressed
// NBT. New frames always take new sectors at the end, and no chunk is kept outside the file.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileInvoker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;

public class RegionFile implements RegionFileInvoker {
    private static final int SECTOR_BYTES = 4096;
    private static final int CHUNKS = 1024;
    private final RandomAccessFile file;
    // Per chunk: the first sector << 8 | the sector count, 0 when the chunk is absent.
    private final int[] offsets = new int[CHUNKS];

    public RegionFile(RegionStorageInfo info, Path path, Path externalDir, boolean sync) throws IOException {
        file = new RandomAccessFile(path.toFile(), sync ? "rwd" : "rw");
        if (file.length() < 2L * SECTOR_BYTES) file.setLength(2L * SECTOR_BYTES);
        else for (int i = 0; i < CHUNKS; i++) offsets[i] = file.readInt();
    }

    private static int index(ChunkPos pos) {
        return (pos.x() & 31) | (pos.z() & 31) << 5;
    }

    public boolean hasChunk(ChunkPos pos) {
        return offsets[index(pos)] != 0;
    }

    public DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets[index(pos)];
        if (offset == 0) return null;
        file.seek((long) (offset >>> 8) * SECTOR_BYTES);
        int length = file.readInt();
        int compression = file.readUnsignedByte();
        RegionFileVersion version = RegionFileVersion.fromId(compression);
        if (version == null) throw new IOException("Unknown chunk compression " + compression);
        byte[] data = new byte[length - 1];
        file.readFully(data);
        return new DataInputStream(version.wrap(new ByteArrayInputStream(data)));
    }

    /** Stores the frame as given in new sectors, then points the header at them. */
    protected void write(ChunkPos pos, ByteBuffer frame) throws IOException {
        int sectors = (frame.remaining() + SECTOR_BYTES - 1) / SECTOR_BYTES;
        if (sectors > 255) throw new IOException("Chunk " + pos + " is too large");
        long start = (file.length() + SECTOR_BYTES - 1) / SECTOR_BYTES;
        byte[] bytes = new byte[sectors * SECTOR_BYTES];
        frame.get(bytes, 0, frame.remaining());
        file.seek(start * SECTOR_BYTES);
        file.write(bytes);
        int index = index(pos);
        offsets[index] = (int) start << 8 | sectors;
        file.seek(index * 4L);
        file.writeInt(offsets[index]);
        file.seek(SECTOR_BYTES + index * 4L);
        file.writeInt((int) (System.currentTimeMillis() / 1000));
    }

    public void close() throws IOException {
        file.close();
    }

    @Override
    public void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException {
        write(pos, frame);
    }
}
