// Stand-in for the game's chunk map, with the mod's accessor applied. Its holder maps are public,
// so that a run can hold chunks as the game's players would.
package net.minecraft.server.level;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.file.Path;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

public class ChunkMap extends ChunkStorage implements ChunkMapAccessor {
    public final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Nothing here copies updatingChunkMap into this map, as the game does when it promotes
     * changed holders, so a run must fill each map itself.
     */
    public final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    public final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(RegionStorageInfo info, Path folder) {
        super(info, folder);
    }

    ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    @Override
    public ChunkHolder pregen$getUpdatingChunk(long pos) {
        return getUpdatingChunkIfPresent(pos);
    }

    @Override
    public ChunkHolder pregen$getVisibleChunk(long pos) {
        return getVisibleChunkIfPresent(pos);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads() {
        return pendingUnloads;
    }
}
