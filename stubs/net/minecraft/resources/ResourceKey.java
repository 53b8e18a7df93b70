// Stand-in for the game's resource key: a namespace:path location.
package net.minecraft.resources;

public record ResourceKey<T>(String namespace, String path) {
}
