// Stand-in for the game's chunk storage, with the mod's accessor applied: it holds the save worker.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.ChunkStorageAccessor;

import java.nio.file.Path;

public class ChunkStorage implements ChunkStorageAccessor {
    private final IOWorker worker;

    public ChunkStorage(RegionStorageInfo info, Path folder) {
        worker = new IOWorker(new RegionFileStorage(info, folder));
    }

    @Override
    public IOWorker pregen$getWorker() {
        return worker;
    }
}
