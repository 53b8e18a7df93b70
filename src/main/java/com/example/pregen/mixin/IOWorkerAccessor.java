/*
 * Mixin interface that opens IOWorker's private task submission, its map of chunk writes not yet
 * on disk, keyed by position, and the region file storage it writes through.
 */
package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Invoker("submitTask")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<T> task);

    /**
     * Values are left as a wildcard; PendingStoreAccessor targets the nested PendingStore class.
     */
    @Accessor("pendingWrites")
    Map<ChunkPos, ?> pregen$getPendingWrites();

    @Accessor("storage")
    RegionFileStorage pregen$getStorage();
}
