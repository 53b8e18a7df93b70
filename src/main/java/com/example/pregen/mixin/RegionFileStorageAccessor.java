/*
 * Mixin interface that exposes RegionFileStorage's folder of region files, its lookup that returns
 * the RegionFile for a chunk, and the cache of open RegionFile handles.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    @Accessor("folder")
    Path pregen$getFolder();

    @Invoker("getRegionFile")
    RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;

    /**
     * The tests expect this cache to be empty once a writeNew batch has finished, whether it
     * succeeded or failed.
     */
    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache();
}
