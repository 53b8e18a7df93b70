package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Chunk I/O on the vanilla save worker.
 *
 * <p>Every operation is submitted to the save worker's own task queue, so it is serialised with
 * vanilla saves. Region files are opened into {@code RegionFileStorage}'s own cache, keeping at
 * most 256 handles open.
 *
 * <p>Merged chunks are re-encoded with deflate compression.
 */
final class WorldChunkIO {

    static final int WRITE_BATCH = 64;

    record EncodedChunk(ChunkPos pos, ByteBuffer frame) {
    }

    /** Live counters for {@link #write}: read by the caller for progress/stats, bumped by the worker as it goes. */
    static final class WriteResult {
        final int total;
        final int regions;
        volatile int written;
        volatile int skippedExisting;
        volatile int regionsDone;
        /** Total time spent in write batches, across all region tasks. */
        volatile long ioNanos;

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        /** Chunks the worker has handled (written + skipped). */
        int processed() {
            return written + skippedExisting;
        }
    }

    /** Handles opened and held by <em>our</em> tasks. */
    private final Map<Long, RegionFile> fastHandles = new HashMap<>();
    private final IOWorkerAccessor worker;
    private final int writeBatch;

    WorldChunkIO(IOWorker worker) {
        this(worker, WRITE_BATCH);
    }

    WorldChunkIO(IOWorker worker, int writeBatch) {
        this.worker = (IOWorkerAccessor) worker;
        this.writeBatch = writeBatch;
    }

    static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((ChunkStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    /**
     * Which of {@code positions} the live {@code ChunkMap} already holds (updating, visible, or
     * awaiting unload). Checked on the server thread.
     */
    static CompletableFuture<LongSet> findHeldByServer(ServerLevel level, LongCollection positions) {
        return level.getServer().submit(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                if (chunkMap.pregen$getUpdatingChunk(pos) != null
                        || chunkMap.pregen$getVisibleChunk(pos) != null
                        || chunkMap.pregen$getPendingUnloads().containsKey(pos)) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /**
     * Which chunks the given regions already hold: {@code full} is the fully-generated subset;
     * {@code present} counts every stored chunk, whatever its status. A region file that doesn't
     * exist at call time contributes nothing. Each array holds 16 longs, bit {@code x*32+z}
     * (region-local). Queued pending writes take precedence over the region file.
     */
    record StoredChunks(Map<Long, long[]> full, Map<Long, long[]> present) {
        static final StoredChunks NONE = new StoredChunks(Map.of(), Map.of());
    }

    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys) {
        Map<Long, long[]> full = new HashMap<>();
        Map<Long, long[]> present = new HashMap<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (long regionKey : regionKeys) {
            // The region tasks run one after another, so the plain HashMaps are never written
            // concurrently. thenApply reads them only after the last task has finished.
            chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                try {
                    long[][] bits = collectStoredInRegion(regionKey);
                    if (bits != null) {
                        full.put(regionKey, bits[0]);
                        present.put(regionKey, bits[1]);
                    }
                    return null;
                } catch (IOException | RuntimeException e) {
                    // IOException is rethrown unchecked so the task's future completes
                    // exceptionally, which also skips the remaining regions in the chain.
                    throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
                }
            }));
        }
        return chain.thenApply(v -> new StoredChunks(full, present));
    }

    /** Loads one chunk's full NBT through the save worker. */
    CompletableFuture<Optional<CompoundTag>> load(long chunk) {
        // The accessor is the same worker object, cast back to reach loadAsync.
        return ((IOWorker) worker).loadAsync(ChunkPos.unpack(chunk));
    }

    /** {@code {fullBits, presentBits}} for one region, or {@code null} when it holds nothing. */
    private long[][] collectStoredInRegion(long regionKey) throws IOException {
        Map<ChunkPos, ?> pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int rx = ChunkPos.getX(regionKey);
        int rz = ChunkPos.getZ(regionKey);
        // Check existence first so a missing region file isn't opened (and created) just to be read.
        boolean regionExists = Files.exists(
                storage.pregen$getFolder().resolve("r." + rx + "." + rz + ".mca"));
        // The region file is looked up by its first chunk, (rx*32, rz*32).
        RegionFile region = regionExists ? storage.pregen$getRegionFile(new ChunkPos(rx << 5, rz << 5)) : null;
        long[] full = new long[PreGenSaveFile.REGION_WORDS];
        long[] present = new long[PreGenSaveFile.REGION_WORDS];
        boolean any = false;
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                // For rx = -1 this covers chunk x from -32 to -1.
                ChunkPos pos = new ChunkPos((rx << 5) + lx, (rz << 5) + lz);
                Object pendingStore = pending.get(pos);
                boolean stored = pendingStore != null
                        || (region != null && region.hasChunk(pos));
                if (!stored) continue;
                int bit = lx * 32 + lz;
                // bit runs 0..1023. bit >>> 6 picks one of the 16 longs, and 1L << bit uses only
                // the low 6 bits of the shift. For lx=3, lz=5: bit 101 sets bit 37 of word 1.
                present[bit >>> 6] |= 1L << bit;
                any = true;
                boolean isFull = pendingStore != null
                        ? isFullyGenerated(((PendingStoreAccessor) pendingStore).pregen$getData())
                        : isFullyGenerated(region, pos);
                if (isFull) {
                    full[bit >>> 6] |= 1L << bit;
                }
            }
        }
        return any ? new long[][]{full, present} : null;
    }

    /** Whether a chunk NBT has reached full status. */
    static boolean isFullyGenerated(CompoundTag stored) {
        if (stored == null) {
            return false;
        }
        if (stored.contains("Status")) {
            // A Status that isn't a string reads as "" and therefore as not full.
            return isFullStatus(stored.getStringOr("Status", ""));
        }
        // Older layouts nest the status inside a Level compound.
        CompoundTag level = stored.getCompoundOrEmpty("Level");
        // A chunk with no Status at either level counts as full.
        return !level.contains("Status") || isFullStatus(level.getStringOr("Status", ""));
    }

    static boolean isFullyGenerated(RegionFile region, ChunkPos pos) {
        try {
            // Status at top level first, then nested in Level.
            String status = readStatus(region, pos, new FieldSelector(StringTag.TYPE, "Status"), false);
            if (status == null) {
                // This reads the chunk stream a second time, and only when there is no top-level
                // Status.
                status = readStatus(region, pos, new FieldSelector("Level", StringTag.TYPE, "Status"), true);
            }
            // A missing status or a frame we can't parse is treated as full; only a cleanly-read
            // non-full status counts as not full.
            return status == null || isFullStatus(status);
        } catch (IOException | RuntimeException e) {
            // With overwrite off, such a chunk is skipped rather than written over.
            return true;
        }
    }

    private static String readStatus(RegionFile region, ChunkPos pos, FieldSelector selector, boolean nested)
            throws IOException {
        try (DataInputStream in = region.getChunkDataInputStream(pos)) {
            if (in == null) return null; // absent chunk
            CollectFields collect = new CollectFields(selector);
            NbtIo.parse(in, collect, NbtAccounter.unlimitedHeap());
            if (collect.getResult() instanceof CompoundTag tag) {
                CompoundTag level = nested ? tag.getCompoundOrEmpty("Level") : tag;
                return level.contains("Status") ? level.getStringOr("Status", "") : null;
            }
            return null;
        }
    }

    /** Status names that count as fully generated. */
    private static boolean isFullStatus(String status) {
        return status.equals("minecraft:full") || status.equals("full")
                || status.equals("fullchunk") || status.equals("postprocessed");
    }

    static boolean isStored(Map<Long, long[]> stored, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        long[] bits = stored.get(ChunkPos.pack(x >> 5, z >> 5));
        // The arithmetic shift and the & 31 both floor toward negative infinity. So x = -1 maps to
        // region -1 and local 31, matching the region-local bits built in collectStoredInRegion.
        int bit = (x & 31) * 32 + (z & 31);
        // A region with no entry counts as holding nothing, which matches collectStoredInRegion
        // returning null for empty regions.
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0;
    }

    /**
     * Which of {@code positions} the live {@code ChunkMap} already holds <em>at full status</em>,
     * looking at updating, then visible, then pending-unload holders.
     */
    static CompletableFuture<LongSet> findHeldFullByServer(ServerLevel level, LongCollection positions) {
        return level.getServer().submit(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                ChunkHolder holder = chunkMap.pregen$getUpdatingChunk(pos);
                if (holder == null) {
                    holder = chunkMap.pregen$getVisibleChunk(pos);
                }
                if (holder == null) {
                    holder = chunkMap.pregen$getPendingUnloads().get(pos);
                }
                if (holder == null) continue;
                // Only the holder's latest chunk is checked. A holder whose chunk is still a plain
                // proto-chunk is not reported.
                if (isFull(holder.getLatestChunk())) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /** Whether a held chunk has reached full status. */
    static boolean isFull(ChunkAccess chunk) {
        // An ImposterProtoChunk is the proto-chunk view of an existing LevelChunk, so it counts as
        // full too.
        return chunk instanceof LevelChunk || chunk instanceof ImposterProtoChunk;
    }

    /**
     * Which of {@code positions} are already saved. Consults the save worker's pending-store map
     * first, then the region file itself.
     */
    CompletableFuture<LongSet> findStored(LongCollection positions) {
        return worker.pregen$submitTask(() -> {
            try {
                return collectStored(positions);
            } catch (IOException | RuntimeException e) {
                throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
            }
        });
    }

    /** Applies the given writes to saved chunks, one worker task per region; completes with the merged count. */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes) {
        Map<Long, List<Long>> byRegion = new LinkedHashMap<>();
        for (long chunk : writes.keySet()) {
            byRegion.computeIfAbsent(
                    ChunkPos.pack(ChunkPos.getX(chunk) >> 5, ChunkPos.getZ(chunk) >> 5), k -> new ArrayList<>()
                    ).add(chunk);
        }
        // This is a one-element array so the lambdas can increment it. The chained tasks never run
        // concurrently.
        int[] merged = new int[1];
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (Map.Entry<Long, List<Long>> region : byRegion.entrySet()) {
            chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                try {
                    merged[0] += mergeRegion(region.getKey(), region.getValue(), writes);
                    return null;
                } catch (IOException | RuntimeException e) {
                    throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
                }
            }));
        }
        return chain.thenApply(v -> merged[0]);
    }

    /** Skips queued chunks, chunks absent from disk, and writes that change nothing. */
    private int mergeRegion(long regionKey, List<Long> chunks, Map<Long, List<SeamWrites.Write>> writes)
            throws IOException {
        Map<ChunkPos, ?> pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int merged = 0;
        try {
            RegionFile region = fastHandle(storage, regionKey);
            for (long chunk : chunks) {
                ChunkPos pos = ChunkPos.unpack(chunk);
                // Only on-disk data is merged. A chunk with a queued write is left alone.
                if (pending.containsKey(pos)) continue;
                CompoundTag tag;
                try (DataInputStream in = region.getChunkDataInputStream(pos)) {
                    if (in == null) continue;
                    tag = NbtIo.read(in);
                }
                // false means the writes changed nothing, so the chunk is not rewritten.
                if (!SeamWrites.applyToSaved(tag, writes.get(chunk))) continue;
                // Re-encode with deflate compression.
                RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
                // The frame must follow the layout that decode reads: a 4-byte length, a
                // compression id byte, then the compressed NBT.
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream out = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, out);
                }
                ((RegionFileInvoker) region).pregen$write(pos, framed.frame());
                merged++;
            }
        } finally {
            // The handle is released per region, even when a chunk fails partway.
            releaseFastHandle(storage, regionKey);
        }
        return merged;
    }

    private LongSet collectStored(LongCollection positions) throws IOException {
        Map<ChunkPos, ?> pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        Path folder = storage.pregen$getFolder();
        Map<Long, Boolean> regionExists = new HashMap<>();
        LongSet stored = new LongOpenHashSet();
        for (long chunk : positions) {
            ChunkPos pos = ChunkPos.unpack(chunk);
            if (pending.containsKey(pos)) {
                stored.add(chunk);
                continue;
            }
            // The existence result is cached per region, so Files.exists runs once per region
            // rather than once per chunk.
            boolean exists = regionExists.computeIfAbsent(
                    ChunkPos.pack(pos.getRegionX(), pos.getRegionZ()),
                    k -> Files.exists(folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca")));
            // The existence check keeps getRegionFile from opening, and so creating, a file for a
            // region that isn't on disk.
            if (exists && storage.pregen$getRegionFile(pos).hasChunk(pos)) {
                stored.add(chunk);
            }
        }
        return stored;
    }

    /**
     * @param progress live counters, safe to read from any thread
     * @param done     completes when the whole set has been written
     */
    record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {
    }

    PendingWrite writeNew(List<EncodedChunk> chunks) {
        return write(chunks, false);
    }

    /**
     * Queue a write pass on the save worker.
     *
     * @param overwrite when {@code false}, chunks already stored (queued or on disk) at full
     *                  status are skipped; when {@code true}, every chunk is written.
     */
    PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
        // Group by region so each region's batches run while its handle is open.
        Map<Long, List<EncodedChunk>> byRegion = new LinkedHashMap<>();
        for (EncodedChunk chunk : chunks) {
            long region = ChunkPos.pack(chunk.pos().getRegionX(), chunk.pos().getRegionZ());
            byRegion.computeIfAbsent(region, k -> new ArrayList<>()).add(chunk);
        }
        WriteResult result = new WriteResult(chunks.size(), byRegion.size());
        // Fixed-size batches, one queue task each, chained so the worker writes them in order.
        CompletableFuture<WriteResult> chain = CompletableFuture.completedFuture(result);
        for (var region : byRegion.entrySet()) {
            List<EncodedChunk> regionChunks = region.getValue();
            // writeBatch must be at least 1, or `from` never advances and this loop never ends.
            for (int from = 0; from < regionChunks.size(); from += writeBatch) {
                List<EncodedChunk> batch =
                        regionChunks.subList(from, Math.min(regionChunks.size(), from + writeBatch));
                // True only for the region's final batch. With 130 chunks and batch 64, `from` is
                // 0, 64 and 128, and only 128 satisfies 128 + 64 >= 130. With exactly 128 chunks,
                // the batch at 64 is last because 64 + 64 >= 128.
                boolean lastOfRegion = from + writeBatch >= regionChunks.size();
                // Each batch is queued only after the previous one completes, so batches never
                // overlap. If one batch fails, every later batch is skipped and `done` completes
                // exceptionally.
                chain = chain.thenCompose(v -> worker.pregen$submitTask(() -> {
                    try {
                        writeBatch(region.getKey(), batch, lastOfRegion, result, overwrite);
                        return result;
                    } catch (IOException | RuntimeException e) {
                        throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
                    }
                }));
            }
        }
        return new PendingWrite(result, chain);
    }

    /**
     * Writes one batch of one region, keeping our handle open across the region's batches. A
     * still-queued pending write for a chunk is updated to the new data as well. The handle is
     * released after the region's last batch.
     */
    private void writeBatch(
            long regionKey, List<EncodedChunk> chunks, boolean lastOfRegion, WriteResult result, boolean overwrite
    ) throws IOException {
        long t0 = System.nanoTime();
        Map<ChunkPos, ?> pending = worker.pregen$getPendingWrites();
        RegionFileStorageAccessor storage = (RegionFileStorageAccessor) worker.pregen$getStorage();
        int written = 0;
        int skipped = 0;
        try {
            RegionFile region = fastHandle(storage, regionKey); // throws only before any chunk is written
            for (EncodedChunk chunk : chunks) {
                ChunkPos pos = chunk.pos();
                Object pendingStore = pending.get(pos);
                if (!overwrite) {
                    // Keep chunks that are already stored at full status.
                    boolean alreadyStored = pendingStore != null
                            ? isFullyGenerated(((PendingStoreAccessor) pendingStore).pregen$getData())
                            : region.hasChunk(pos) && isFullyGenerated(region, pos);
                    if (alreadyStored) {
                        skipped++;
                        continue;
                    }
                }
                // Keep a still-queued write coherent with the file.
                if (pendingStore != null) {
                    ((PendingStoreAccessor) pendingStore).pregen$setData(decode(chunk));
                }
                ((RegionFileInvoker) region).pregen$write(pos, chunk.frame().duplicate());
                written++;
            }
        } finally {
            if (lastOfRegion) {
                // Close before the worker starts another region's batches.
                releaseFastHandle(storage, regionKey);
            }
            // Counts land on every exit, including a write error.
            result.written += written;
            result.skippedExisting += skipped;
            if (lastOfRegion) {
                result.regionsDone++;
            }
            result.ioNanos += System.nanoTime() - t0;
        }
    }

    private static final int MAX_OPEN_REGIONS = 256;

    /**
     * One open {@link RegionFile} per region, reused across a region's batches. Handles live in
     * MC's own {@code regionCache} (front = most recent); handles we opened are also tracked in
     * {@link #fastHandles} so releases close exactly ours.
     */
    private RegionFile fastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        // fastHandles is a plain HashMap. It is touched only from worker tasks, which are chained,
        // so it is never accessed concurrently.
        Long2ObjectLinkedOpenHashMap<RegionFile> cache = storage.pregen$getRegionCache();
        RegionFile ours = fastHandles.get(regionKey);
        RegionFile cached = cache.get(regionKey);
        // Our handle is reused only while the cache still maps this region to that same instance.
        // If the cache dropped or replaced it, a fresh handle is opened and put() below overwrites
        // the stale entry.
        if (ours != null && cached == ours) {
            // Moving the entry to the front keeps it away from the least-recently-used eviction
            // below.
            cache.getAndMoveToFirst(regionKey);
            return ours;
        }

        if (cached != null) {
            // A handle not opened by us: evict and close it rather than share it.
            cache.remove(regionKey);
            cached.close();
        }

        // Keep the cache within its capacity by evicting the least recently used handle.
        if (cache.size() >= MAX_OPEN_REGIONS) {
            cache.removeLast().close();
        }
        Path folder = storage.pregen$getFolder();
        // Opening a RegionFile creates the file, which needs its folder to exist first.
        Files.createDirectories(folder);
        Path file = folder.resolve("r." + ChunkPos.getX(regionKey) + "." + ChunkPos.getZ(regionKey) + ".mca");
        ours = new RegionFile(((RegionFileStorage) storage).info(), file, folder, false);
        cache.putAndMoveToFirst(regionKey, ours);
        fastHandles.put(regionKey, ours);
        return ours;
    }

    private void releaseFastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        RegionFile ours = fastHandles.remove(regionKey);
        // Close only when the cache still holds our instance. A handle someone else put there in
        // the meantime is left open.
        if (ours != null && storage.pregen$getRegionCache().get(regionKey) == ours) {
            storage.pregen$getRegionCache().remove(regionKey);
            ours.close();
        }
    }

    /** Decodes an encoded chunk frame back into its NBT. */
    static CompoundTag decode(EncodedChunk encoded) throws IOException {
        ByteBuffer frame = encoded.frame().duplicate();
        // Everything after the compression byte is taken as payload, so the frame must hold
        // nothing past the compressed NBT.
        frame.getInt(); // length
        int compression = Byte.toUnsignedInt(frame.get());
        RegionFileVersion version = RegionFileVersion.fromId(compression);
        // An unknown compression id yields null from fromId and is reported as an IOException.
        if (version == null) {
            throw new IOException("Unknown chunk compression " + compression);
        }
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        try (DataInputStream in = new DataInputStream(version.wrap(new ByteArrayInputStream(bytes)))) {
            return NbtIo.read(in);
        }
    }
}
