// Stand-in for the game's server: its world folder and its own thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    // A daemon thread, so that a run ends when its main does.
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread server = new Thread(task, "Server thread");
        server.setDaemon(true);
        return server;
    });

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, thread);
    }
}
