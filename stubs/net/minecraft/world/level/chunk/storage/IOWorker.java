// Stand-in for the game's save worker, with the mod's accessors applied. A write queued with store
// stays queued: it stands for a save of the game's that has not reached the disk yet.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements IOWorkerAccessor {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    // Every task runs on this one thread, in order.
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "IO-Worker");
        worker.setDaemon(true);
        return worker;
    });

    IOWorker(RegionFileStorage storage) {
        this.storage = storage;
    }

    private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, thread);
    }

    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            if (pending != null) return Optional.of(pending.data);
            try {
                return Optional.ofNullable(storage.read(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * The game's store also schedules the write to the region file and completes once it is done;
     * here the future completes as soon as the data is queued.
     */
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        return submitTask(() -> {
            pendingWrites.put(pos, new PendingStore(data));
            return null;
        });
    }

    @Override
    public <T> CompletableFuture<T> pregen$submitTask(Supplier<T> task) {
        return submitTask(task);
    }

    @Override
    public Map<ChunkPos, ?> pregen$getPendingWrites() {
        return pendingWrites;
    }

    @Override
    public RegionFileStorage pregen$getStorage() {
        return storage;
    }

    /**
     * The game's pending store also holds a future that completes after the write; this one holds
     * only the data.
     */
    static final class PendingStore implements PendingStoreAccessor {
        CompoundTag data;

        PendingStore(CompoundTag data) {
            this.data = data;
        }

        @Override
        public CompoundTag pregen$getData() {
            return data;
        }

        @Override
        public void pregen$setData(CompoundTag data) {
            this.data = data;
        }
    }
}
