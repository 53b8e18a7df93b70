/*
 * Mixin interface that, once a ChunkMap is cast to it, calls its two private holder lookups by
 * packed chunk position and reads the map of holders waiting to unload.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder pregen$getUpdatingChunk(long pos);

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder pregen$getVisibleChunk(long pos);

    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();
}
