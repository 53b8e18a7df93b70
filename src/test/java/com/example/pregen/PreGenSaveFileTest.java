/*
 * Tests for PreGenSaveFile, each on a fresh temporary world folder. They check a round trip of
 * done chunks and last-run values through save and load, including the compressed NBT layout on
 * disk. They also cover placement of the file per dimension, the reset when the seed differs,
 * dropping malformed partial entries on load, and moving in and deleting the legacy file name.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenSaveFileTest {
    /**
     * JUnit creates this folder for each test and removes it afterwards, so no file carries over
     * between tests.
     */
    @TempDir
    Path world;

    /**
     * Each call builds a new server and level over the same folder, so a later load reads what an
     * earlier instance saved.
     */
    private ServerLevel level(ResourceKey<Level> dimension, long seed) {
        return new ServerLevel(new MinecraftServer(world), dimension, seed);
    }

    @Test
    void progressSurvivesSaveAndLoad() throws Exception {
        ServerLevel level = level(Level.OVERWORLD, 7L);
        PreGenSaveFile progress = PreGenSaveFile.load(level);
        List<ChunkPos> chunks = new ArrayList<>();
        // 32 by 32 chunks from 0,0 fill region 0,0, so it is saved under "full" as one packed
        // region key; -1,-1 and -33,40 fall in regions -1,-1 and -2,1, which gives two "partial"
        // entries and 1026 chunks in all.
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) chunks.add(new ChunkPos(x, z));
        }
        chunks.add(new ChunkPos(-1, -1));
        chunks.add(new ChunkPos(-33, 40));
        progress.markDone(chunks);
        progress.setLastRun(4, -100, 250, true);
        progress.save();

        assertEquals(world.resolve("data").resolve(PreGenSaveFile.FILE_NAME), progress.file());
        try (var files = Files.list(progress.file().getParent())) {
            // Checks that save leaves no other file, such as a temporary copy, beside the progress
            // file in data.
            assertEquals(List.of(progress.file()), files.toList());
        }
        try (InputStream in = Files.newInputStream(progress.file())) {
            // The file is GZIP-compressed NBT as NbtIo.readCompressed reads it; "full" holds
            // packed region positions, not chunk positions.
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            assertArrayEquals(new long[]{ChunkPos.pack(0, 0)}, tag.getLongArray("full").orElseThrow());
            assertEquals(2, tag.getListOrEmpty("partial").size());
        }

        PreGenSaveFile loaded = PreGenSaveFile.load(level);
        assertFalse(loaded.seedChanged());
        assertEquals(1026, loaded.doneChunks());
        // These are edges of the marked area: 31,0 is the last column of region 0,0 and 32,0 the
        // first of region 1,0; -2,-1 and -33,41 share regions with marked chunks but were not
        // marked.
        assertTrue(loaded.isDone(31, 0) && loaded.isDone(-1, -1) && loaded.isDone(-33, 40));
        assertFalse(loaded.isDone(-2, -1) || loaded.isDone(32, 0) || loaded.isDone(-33, 41));
        // doneAmong keeps only the given packed positions that are done, here two of the three.
        LongSet done = loaded.doneAmong(new long[]{ChunkPos.pack(5, 6), ChunkPos.pack(-1, -2), ChunkPos.pack(-1, -1)});
        assertEquals(LongSet.of(ChunkPos.pack(5, 6), ChunkPos.pack(-1, -1)), done);
        assertTrue(loaded.hasLastRun() && loaded.lastCompleted());
        assertEquals(List.of(4, -100, 250), List.of(loaded.lastWorldK(), loaded.lastCenterX(), loaded.lastCenterZ()));
    }

    @Test
    void otherDimensionAndOtherSeed() throws Exception {
        // Nether progress goes to DIM-1/data under the world folder, not to the world's own data
        // folder.
        PreGenSaveFile nether = PreGenSaveFile.load(level(Level.NETHER, 7L));
        nether.markDone(List.of(new ChunkPos(3, 3)));
        nether.save();
        assertTrue(Files.exists(world.resolve("DIM-1/data").resolve(PreGenSaveFile.FILE_NAME)));

        // Same dimension with seed 8 instead of 7: the saved progress is ignored, so the counts
        // and the last run are empty, and seedChanged reports this.
        PreGenSaveFile reseeded = PreGenSaveFile.load(level(Level.NETHER, 8L));
        assertTrue(reseeded.seedChanged());
        assertEquals(0, reseeded.doneChunks());
        assertFalse(reseeded.hasLastRun());
    }

    @Test
    void partialEntryOfWrongLengthIsDropped() throws Exception {
        ServerLevel level = level(Level.OVERWORLD, 7L);
        ListTag partial = new ListTag();
        // A partial entry's chunks must be 16 longs, one bit for each of a region's 1024 chunks;
        // the 3-long entry for region 0,3 is dropped, and the 16-long entry for region 0,16 keeps
        // bit 0, chunk 0,512.
        for (int words : new int[]{3, 16}) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("region", ChunkPos.pack(0, words));
            long[] chunks = new long[words];
            chunks[0] = 1L;
            entry.putLongArray("chunks", chunks);
            partial.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        // Seed 7 matches the level's, so the entries are read rather than discarded as a reseed; a
        // file without "full" or last-run data still loads.
        tag.putLong("seed", 7L);
        tag.put("partial", partial);
        // fileFor gives the path that load reads, so the test writes its own file there.
        Path file = PreGenSaveFile.fileFor(level);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(tag, out);
        }

        PreGenSaveFile loaded = PreGenSaveFile.load(level);
        assertEquals(1, loaded.doneChunks());
        assertTrue(loaded.isDone(0, 16 * 32));
        assertFalse(loaded.isDone(0, 3 * 32));
    }

    @Test
    void legacyFileIsRenamedInOnlyWhenAloneAndDeleteAnswersForBoth() throws Exception {
        ServerLevel level = level(Level.OVERWORLD, 7L);
        PreGenSaveFile progress = PreGenSaveFile.load(level);
        progress.markDone(List.of(new ChunkPos(1, 1)));
        progress.save();
        // The legacy name lives in the same data folder as the current file.
        Path legacy = progress.file().resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME);
        Files.copy(progress.file(), legacy);
        PreGenSaveFile.load(level);
        assertTrue(Files.exists(legacy), "beside a current file the legacy file stays");

        // With the current file gone, load moves the legacy file to the current name: its data
        // loads, the legacy name disappears and the current one exists.
        Files.delete(progress.file());
        assertTrue(PreGenSaveFile.load(level).isDone(1, 1));
        assertFalse(Files.exists(legacy));
        assertTrue(Files.exists(progress.file()));

        Files.move(progress.file(), legacy);
        // delete removes whichever name exists and returns true; a second delete finds neither and
        // returns false.
        assertTrue(PreGenSaveFile.delete(level));
        assertFalse(Files.exists(legacy));
        assertFalse(PreGenSaveFile.delete(level));
    }
}
