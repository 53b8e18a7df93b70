// Stand-in for the game's server level: a dimension of the server's world, its seed and its chunk storage.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        Path root = server.getWorldPath(LevelResource.ROOT).normalize();
        // The game passes the world's folder name as the level here, not a path; this stub passes
        // the normalized root path.
        RegionStorageInfo info = new RegionStorageInfo(root.toString(), dimension, "chunk");
        Path folder = DimensionType.getStorageFolder(dimension, root).resolve("region");
        chunkSource = new ServerChunkCache(new ChunkMap(info, folder));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
