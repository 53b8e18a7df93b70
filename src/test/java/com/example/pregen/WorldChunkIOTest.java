/*
 * Tests for WorldChunkIO on a level built over a temporary folder, reaching the game's IO worker
 * and region storage through casts to the mixin accessors. They cover batched region writes and
 * the release of cached region handles. They also cover which stored chunks a write skips and how
 * queued worker writes are updated. Further tests find stored and full chunks on disk, in queued
 * writes and in the server's holders, merge seam writes into saved chunks, and check failures on
 * an unknown compression id.
 */
package com.example.pregen;

import static com.example.pregen.PreGenExample.block;
import static com.example.pregen.PreGenExample.chunk;
import static com.example.pregen.PreGenExample.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldChunkIOTest {
    /**
     * All three positions lie in region 0,0, so the fixtures share r.0.0.mca.
     */
    private static final ChunkPos FULL = new ChunkPos(2, 3);
    private static final ChunkPos NOISE = new ChunkPos(4, 5);
    private static final ChunkPos QUEUED = new ChunkPos(6, 7);
    private static final String FULL_STATUS = "minecraft:full";
    private static final String STONE = "minecraft:stone";

    @TempDir
    Path world;
    ServerLevel level;
    WorldChunkIO io;
    IOWorker worker;
    RegionFileStorageAccessor storage;

    /**
     * Runs before each test, so every test gets a fresh level, WorldChunkIO and handles over its
     * own folder.
     */
    @BeforeEach
    void start() {
        level = new ServerLevel(new MinecraftServer(world), Level.OVERWORLD, 1L);
        io = WorldChunkIO.forLevel(level);
        // The level's chunk map is cast to ChunkStorageAccessor for its worker, and the worker to
        // IOWorkerAccessor for its region storage.
        worker = ((ChunkStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker();
        storage = (RegionFileStorageAccessor) ((IOWorkerAccessor) worker).pregen$getStorage();
    }

    private static long key(ChunkPos pos) {
        return ChunkPos.pack(pos.x(), pos.z());
    }

    /**
     * orElseThrow fails the test with NoSuchElementException when the chunk cannot be loaded.
     */
    private CompoundTag load(ChunkPos pos) {
        return io.load(key(pos)).join().orElseThrow();
    }

    /** FULL at full status and NOISE short of it on disk; QUEUED full on disk, short of it in a pending write. */
    private void storeThree() throws IOException {
        // QUEUED is written full to disk first and the worker then queues a noise version, so disk
        // and pending write disagree; the tests use this to see which one each method reads.
        io.writeNew(List.of(encode(FULL, chunk(FULL_STATUS)), encode(NOISE, chunk("minecraft:noise")),
                encode(QUEUED, chunk(FULL_STATUS)))).done().join();
        worker.store(QUEUED, chunk("minecraft:noise")).join();
    }

    @Test
    void writeNewBatchesAcrossRegionsAndReleasesItsHandles() throws IOException {
        // Opened before the write so that the cache holds a handle that writeNew has to close;
        // writing through it later must throw.
        RegionFile cached = storage.pregen$getRegionFile(new ChunkPos(0, 0));
        List<WorldChunkIO.EncodedChunk> chunks = new ArrayList<>();
        // i from 0 to 69 fills rows z 0 and 1 of region 0,0 and 6 chunks of row 2; the next 64
        // fill rows -1 and -2 of region -1,-1, for 134 chunks in 2 regions.
        for (int i = 0; i < 70; i++) chunks.add(encode(new ChunkPos(i % 32, i / 32), chunk(FULL_STATUS)));
        // Exactly one batch: it is its region's last.
        for (int i = 0; i < 64; i++) chunks.add(encode(new ChunkPos(-1 - i % 32, -1 - i / 32), chunk(FULL_STATUS)));

        WorldChunkIO.PendingWrite write = io.writeNew(chunks);
        WorldChunkIO.WriteResult result = write.done().join();
        // The order is total, regions, written, skippedExisting, regionsDone; nothing existed
        // before, so nothing is skipped.
        assertEquals(List.of(134, 2, 134, 0, 2), List.of(result.total, result.regions, result.written,
                result.skippedExisting, result.regionsDone));
        assertEquals(134, write.progress().processed());
        // An empty cache shows that every handle the batch used was released, including the one
        // opened above.
        assertTrue(storage.pregen$getRegionCache().isEmpty());
        assertThrows(IOException.class, () -> ((RegionFileInvoker) cached).pregen$write(FULL, chunks.get(0).frame()));
        // -32,-2 is the last chunk of the second loop, i 63: x -1 - 31, z -1 - 1.
        assertEquals(chunk(FULL_STATUS), load(new ChunkPos(-32, -2)));
    }

    @Test
    void writeSkipsOnlyFullChunksUnlessOverwritingAndUpdatesQueuedWrites() throws IOException {
        storeThree();
        List<WorldChunkIO.EncodedChunk> again = new ArrayList<>();
        for (ChunkPos pos : List.of(FULL, NOISE, QUEUED)) again.add(encode(pos, chunk(FULL_STATUS)));
        // FULL is skipped as already full; NOISE on disk and QUEUED, whose pending write is noise,
        // are written: 2 written, 1 skipped.
        WorldChunkIO.WriteResult result = io.writeNew(again).done().join();
        assertEquals(List.of(2, 1), List.of(result.written, result.skippedExisting));
        // The queued noise version no longer wins, and loading QUEUED gives the full chunk just
        // written.
        assertEquals(chunk(FULL_STATUS), load(QUEUED));

        // With overwrite true nothing is skipped, and all three are written, FULL included.
        assertEquals(3, io.write(again, true).done().join().written);
    }

    @Test
    void findsTellStoredFromFullAndCreateNoRegionFile() throws IOException {
        storeThree();
        CompoundTag nested = new CompoundTag();
        // Its fields sit under a Level compound with a noise Status, so it should count as present
        // but not full.
        nested.put("Level", chunk("minecraft:noise"));
        ChunkPos nestedPos = new ChunkPos(8, 9);
        io.writeNew(List.of(encode(nestedPos, nested))).done().join();
        ChunkPos onlyQueued = new ChunkPos(10, 11);
        // onlyQueued exists only in the worker's pending writes, never on disk, and it is full
        // there.
        worker.store(onlyQueued, chunk(FULL_STATUS)).join();
        // 1,1 lies in region 0,0 but was never written; 100,100 lies in region 3,3, which has no
        // file.
        long absent = ChunkPos.pack(1, 1);
        long elsewhere = ChunkPos.pack(100, 100);

        LongSet stored = LongSet.of(key(FULL), key(NOISE), key(QUEUED), key(onlyQueued));
        LongList asked = new LongArrayList(stored);
        asked.addAll(LongList.of(absent, elsewhere));
        // Only the asked positions that are stored come back, whatever their status, so NOISE is
        // included and absent and elsewhere drop out.
        assertEquals(stored, io.findStored(asked).join());
        // findStoredInRegions takes packed region positions, here 0,0 (packed 0) and 3,3, and
        // returns present and full sets that isStored queries.
        WorldChunkIO.StoredChunks found = io.findStoredInRegions(LongList.of(0L, ChunkPos.pack(3, 3))).join();
        for (ChunkPos pos : List.of(FULL, NOISE, QUEUED, nestedPos, onlyQueued)) {
            assertTrue(WorldChunkIO.isStored(found.present(), key(pos)));
            // Full follows what the worker would return: QUEUED's pending noise write hides its
            // full copy on disk, and nestedPos is noise under Level.
            boolean full = pos == FULL || pos == onlyQueued;
            assertEquals(full, WorldChunkIO.isStored(found.full(), key(pos)), pos::toString);
        }
        assertFalse(WorldChunkIO.isStored(found.present(), absent));
        assertFalse(WorldChunkIO.isStored(found.present(), elsewhere));
        // Looking up region 3,3 must not create its file.
        assertFalse(Files.exists(storage.pregen$getFolder().resolve("r.3.3.mca")));
        // The nested layout loads back as written, Level wrapper included.
        assertEquals(nested, load(nestedPos));
    }

    @Test
    void statusRules() {
        CompoundTag nestedFull = new CompoundTag();
        nestedFull.put("Level", chunk(FULL_STATUS));
        CompoundTag notString = new CompoundTag();
        notString.putInt("Status", 1);
        // isFullyGenerated accepts "full" with or without the namespace, a Status nested under
        // Level, and no Status at all; another status, or a Status that is not a string, is not
        // full.
        assertTrue(WorldChunkIO.isFullyGenerated(chunk("full")));
        assertTrue(WorldChunkIO.isFullyGenerated(nestedFull));
        assertTrue(WorldChunkIO.isFullyGenerated(new CompoundTag()));
        assertFalse(WorldChunkIO.isFullyGenerated(chunk("minecraft:features")));
        assertFalse(WorldChunkIO.isFullyGenerated(notString));
    }

    @Test
    void heldChunksAcrossTheServersHolders() {
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        // Each of the three maps gets one holder, holding a LevelChunk, an ImposterProtoChunk and
        // a ProtoChunk; 4 has none. All three count as held, but only the first two count as full.
        chunkMap.updatingChunkMap.put(1L, new ChunkHolder(new LevelChunk()));
        chunkMap.visibleChunkMap.put(2L, new ChunkHolder(new ImposterProtoChunk()));
        chunkMap.pendingUnloads.put(3L, new ChunkHolder(new ProtoChunk()));
        LongList positions = LongList.of(1L, 2L, 3L, 4L);
        assertEquals(LongSet.of(1L, 2L, 3L), WorldChunkIO.findHeldByServer(level, positions).join());
        assertEquals(LongSet.of(1L, 2L), WorldChunkIO.findHeldFullByServer(level, positions).join());
    }

    private static SeamWrites.Write write(ChunkPos chunk, int index, String name) {
        // Index runs y*256 + z*16 + x within the section; for index 1600 in FULL that gives x 32,
        // y 6, z 52.
        int x = chunk.x() * 16 + (index & 15);
        return new SeamWrites.Write(x, index >> 8, chunk.z() * 16 + (index >> 4 & 15), block(name));
    }

    @Test
    void mergeChangesOnlySavedChunksAndKeepsOtherBlocks() throws IOException {
        storeThree();
        // 17 new states outgrow the 4 bits that a palette of up to 16 entries takes.
        List<SeamWrites.Write> writes = new ArrayList<>();
        // Indices 0, 100, …, 1600 get b0 to b16, then index 0 is set back to stone; with stone the
        // palette has 18 entries, which need 5 bits.
        for (int i = 0; i < 17; i++) writes.add(write(FULL, i * 100, "b" + i));
        writes.add(write(FULL, 0, STONE));
        Map<Long, List<SeamWrites.Write>> merge = new HashMap<>();
        merge.put(key(FULL), writes);
        merge.put(key(NOISE), List.of(write(NOISE, 1, "b0")));
        // Of the four targets only FULL and NOISE change: QUEUED's current data is the worker's
        // pending write, which stays as it was, and 1,1 has no saved chunk.
        merge.put(key(QUEUED), writes);
        merge.put(ChunkPos.pack(1, 1), writes);
        assertEquals(2, io.mergeIntoSaved(merge).join());

        CompoundTag merged = load(FULL);
        for (int index = 0; index < 4096; index++) {
            // b0 was written at index 0 and then replaced by stone, so only b1 to b16 remain, at
            // multiples of 100 up to 1600.
            String expected = index % 100 == 0 && index > 0 && index <= 1600 ? "b" + index / 100 : STONE;
            assertEquals(expected, blockAt(merged, index), "block " + index);
        }
        CompoundTag noise = load(NOISE);
        // NOISE keeps its stone neighbours: one block changed, the others kept.
        assertEquals(List.of(STONE, "b0", STONE), List.of(blockAt(noise, 0), blockAt(noise, 1), blockAt(noise, 2)));
        assertEquals(chunk("minecraft:noise"), load(QUEUED));

        Path region = storage.pregen$getFolder().resolve("r.0.0.mca");
        // The size is recorded so that a merge which changes nothing can be shown to leave the
        // region file as it was.
        long sizeBefore = Files.size(region);
        // Writes of the blocks already there, and one into the absent section 2, change nothing.
        List<SeamWrites.Write> again = new ArrayList<>(writes.subList(1, writes.size()));
        again.add(write(FULL, 40 << 8, "b1"));
        // subList(1) drops b0, which index 0 no longer holds; every other write repeats a block
        // already there, and the section 2 write is skipped, so none changes.
        assertEquals(0, io.mergeIntoSaved(Map.of(key(FULL), again)).join());
        assertEquals(sizeBefore, Files.size(region));
    }

    /** The block name at an index of section 0, read as its palette and packed data store it. */
    private static String blockAt(CompoundTag chunk, int index) {
        CompoundTag states = chunk.getListOrEmpty("sections").getCompoundOrEmpty(0).getCompoundOrEmpty("block_states");
        ListTag palette = states.getListOrEmpty("palette");
        // This is the same width rule as SeamWrites: at least 4 bits, else enough for the largest
        // index; 18 entries give 5 bits, 12 per long.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        int perLong = 64 / bits;
        // orElseThrow fails for a one-entry palette, which has no data; every section read here
        // has been written to.
        long word = states.getLongArray("data").orElseThrow()[index / perLong];
        int entry = (int) (word >>> (index % perLong * bits) & ((1L << bits) - 1));
        return palette.getCompoundOrEmpty(entry).getStringOr("Name", "");
    }

    @Test
    void unknownCompressionFailsDecodeAndTheWriteTask() throws IOException {
        storeThree();
        // Length 2 counts the id byte 99, which names no known compression, and one payload byte,
        // as FramedChunkBuffer.frame() lays a frame out.
        ByteBuffer frame = ByteBuffer.allocate(6).putInt(2).put((byte) 99).put((byte) 0).flip();
        WorldChunkIO.EncodedChunk bad = new WorldChunkIO.EncodedChunk(QUEUED, frame);
        assertThrows(IOException.class, () -> WorldChunkIO.decode(bad));

        WorldChunkIO.PendingWrite write = io.writeNew(List.of(bad));
        // Through writeNew the failure arrives as a CompletionException whose cause is an
        // UncheckedIOException; the region still counts as done and the cache is emptied, so a
        // failed batch releases its handles too.
        CompletionException failed = assertThrows(CompletionException.class, () -> write.done().join());
        assertInstanceOf(UncheckedIOException.class, failed.getCause());
        assertEquals(1, write.progress().regionsDone);
        assertTrue(storage.pregen$getRegionCache().isEmpty());
    }
}
