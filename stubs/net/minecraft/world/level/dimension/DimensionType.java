// Stand-in for the game's dimension type: only where each dimension keeps its files.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) return root;
        if (dimension.equals(Level.NETHER)) return root.resolve("DIM-1");
        if (dimension.equals(Level.END)) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.namespace()).resolve(dimension.path());
    }
}
