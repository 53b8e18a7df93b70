/*
 * Tracks which chunks of one dimension have been generated, as a 1024-bit bitmap per 32x32-chunk
 * region, along with the parameters of the last run. load reads the compressed NBT file, first
 * moving a legacy-named file into place. If the stored seed differs from the world's, load keeps
 * none of the saved data. markDone, isDone, doneAmong and doneChunks then update and read the
 * bitmaps under the object's monitor. save writes the state back through a temporary file, listing
 * fully set regions by key only and other regions with their words.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

final class PreGenSaveFile {
    static final String FILE_NAME = "ultrafastpregen.dat";
    static final String LEGACY_FILE_NAME = "fastpregen.dat";

    private static final int VERSION = 1;
    // One bit per chunk of a 32x32-chunk region.
    static final int REGION_WORDS = 32 * 32 / Long.SIZE;
    private final Path file;
    private final long seed;
    /**
     * Keyed by ChunkPos.pack(regionX, regionZ), where each region coordinate is a chunk coordinate
     * shifted right by 5; each value holds REGION_WORDS (16) longs, and an absent key means no
     * chunk of that region is done.
     */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    /**
     * True only when a file existed with a different seed; the instance then starts empty, so the
     * next save replaces the old progress.
     */
    private final boolean seedChanged;
    private boolean hasLastRun;
    /**
     * These values mean something only once hasLastRun is true, either from the file or from
     * setLastRun.
     */
    private int lastWorldK, lastCenterX, lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    static Path fileFor(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return DimensionType.getStorageFolder(level.dimension(), root)
                .resolve("data")
                .resolve(FILE_NAME)
                .normalize();
    }

    static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // The legacy file is moved only when the current file is absent; if both exist, the legacy
        // one stays in place and is not read.
        if (Files.notExists(file) && Files.exists(legacy)) {
            Files.move(legacy, file);
        }
        return load(file, level.getSeed());
    }

    static PreGenSaveFile load(Path file, long seed) throws IOException {
        if (!Files.exists(file)) return new PreGenSaveFile(file, seed, false);
        CompoundTag tag;
        try (InputStream in = Files.newInputStream(file)) {
            tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
        // A missing seed reads as 0, so a file without one matches only a world whose seed is 0.
        if (tag.getLongOr("seed", 0L) != seed) return new PreGenSaveFile(file, seed, true);
        PreGenSaveFile data = new PreGenSaveFile(file, seed, false);
        // Each fully generated region expands to 16 words of -1, meaning all 1024 bits are set.
        for (long region : tag.getLongArray("full").orElse(new long[0])) {
            long[] words = new long[REGION_WORDS];
            Arrays.fill(words, -1L);
            data.regions.put(region, words);
        }
        ListTag partial = tag.getListOrEmpty("partial");
        for (int i = 0; i < partial.size(); i++) {
            CompoundTag entry = partial.getCompoundOrEmpty(i);
            long[] words = entry.getLongArray("chunks").orElse(new long[0]);
            // Entries with any other length are dropped, so bitIndex can never point past the
            // array; a missing region key falls back to 0.
            if (words.length == REGION_WORDS) data.regions.put(entry.getLongOr("region", 0L), words);
        }
        if (tag.contains("last_run")) {
            CompoundTag last = tag.getCompoundOrEmpty("last_run");
            data.hasLastRun = true;
            data.lastWorldK = last.getIntOr("world_k", 0);
            data.lastCenterX = last.getIntOr("center_x", 0);
            data.lastCenterZ = last.getIntOr("center_z", 0);
            data.lastCompleted = last.getBooleanOr("completed", false);
        }
        return data;
    }

    static boolean delete(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        // Returns true if either the current or the legacy file existed and was removed.
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() {
        return file;
    }

    boolean seedChanged() {
        return seedChanged;
    }

    synchronized boolean isDone(int chunkX, int chunkZ) {
        // The arithmetic shift floors negative coordinates: chunk -1 falls in region -1, and its
        // low five bits (-1 & 31 = 31) give its place within that region.
        long[] words = regions.get(ChunkPos.pack(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        // bit ranges over 0..1023; bit >>> 6 selects the word, and the shift uses only its low six
        // bits, so chunk (3, 5) gives bit 101, which is word 1, bit 37.
        return words != null && ((words[bit >>> 6] & (1L << bit)) != 0L);
    }

    /**
     * positions are packed ChunkPos longs; the set returned holds those whose bit is already set.
     */
    synchronized LongSet doneAmong(long[] positions) {
        LongSet set = new LongOpenHashSet();
        for (long pos : positions) {
            if (isDone(ChunkPos.getX(pos), ChunkPos.getZ(pos))) set.add(pos);
        }
        return set;
    }

    synchronized void markDone(Iterable<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            // The first chunk marked in a region creates a zeroed bitmap for it.
            long[] words = regions.computeIfAbsent(ChunkPos.pack(chunk.x() >> 5, chunk.z() >> 5), key -> new long[REGION_WORDS]);
            int bit = bitIndex(chunk.x(), chunk.z());
            words[bit >>> 6] |= 1L << bit;
        }
    }

    synchronized long doneChunks() {
        long count = 0;
        for (long[] words : regions.values()) {
            for (long word : words) count += Long.bitCount(word);
        }
        return count;
    }

    synchronized void setLastRun(int worldK, int centerX, int centerZ, boolean completed) {
        hasLastRun = true;
        lastWorldK = worldK;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    synchronized boolean hasLastRun() {
        return hasLastRun;
    }

    synchronized int lastWorldK() {
        return lastWorldK;
    }

    synchronized int lastCenterX() {
        return lastCenterX;
    }

    synchronized int lastCenterZ() {
        return lastCenterZ;
    }

    synchronized boolean lastCompleted() {
        return lastCompleted;
    }

    synchronized void save() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putLong("seed", seed);
        LongOpenHashSet full = new LongOpenHashSet();
        ListTag partial = new ListTag();
        for (var entry : regions.long2ObjectEntrySet()) {
            long[] words = entry.getValue();
            // Regions with every bit set are saved only as their key in the full array.
            if (Arrays.stream(words).allMatch(word -> word == -1L)) full.add(entry.getLongKey());
            else {
                CompoundTag region = new CompoundTag();
                region.putLong("region", entry.getLongKey());
                // A copy is stored, so the tag does not share the live array that markDone keeps
                // changing.
                region.put("chunks", new LongArrayTag(words.clone()));
                partial.add(region);
            }
        }
        tag.put("full", new LongArrayTag(full.toLongArray()));
        tag.put("partial", partial);
        if (hasLastRun) {
            CompoundTag last = new CompoundTag();
            last.putInt("world_k", lastWorldK);
            last.putInt("center_x", lastCenterX);
            last.putInt("center_z", lastCenterZ);
            last.putBoolean("completed", lastCompleted);
            tag.put("last_run", last);
        }

        Files.createDirectories(file.getParent());
        // The data is written to a sibling .tmp file and then moved over the real one, so a failed
        // write leaves the previous file untouched.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            NbtIo.writeCompressed(tag, out);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // If the file system cannot move atomically, the file is still replaced, but without
            // that guarantee.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static int bitIndex(int chunkX, int chunkZ) {
        // The chunk's x within its region fills the high five bits and its z the low five, giving
        // one index per chunk in 0..1023.
        return ((chunkX & 31) << 5) | (chunkZ & 31);
    }
}
