// Stand-in for the game's region file storage, with the mod's accessors applied: one folder of
// region files and a cache of open handles, most recent first.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements RegionFileStorageAccessor {
    private static final int MAX_CACHE_SIZE = 256;
    private final RegionStorageInfo info;
    private final Path folder;
    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();

    RegionFileStorage(RegionStorageInfo info, Path folder) {
        this.info = info;
        this.folder = folder;
    }

    public RegionStorageInfo info() {
        return info;
    }

    /** The cached handle, else the region file opened (and so created). */
    RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());
        RegionFile cached = regionCache.getAndMoveToFirst(key);
        if (cached != null) return cached;
        if (regionCache.size() >= MAX_CACHE_SIZE) regionCache.removeLast().close();
        Files.createDirectories(folder);
        Path file = folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
        // Always opened with sync off here; the game's storage takes a sync flag in its
        // constructor and passes it on.
        RegionFile region = new RegionFile(info, file, folder, false);
        regionCache.putAndMoveToFirst(key, region);
        return region;
    }

    CompoundTag read(ChunkPos pos) throws IOException {
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    @Override
    public Path pregen$getFolder() {
        return folder;
    }

    @Override
    public RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException {
        return getRegionFile(pos);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache() {
        return regionCache;
    }
}
