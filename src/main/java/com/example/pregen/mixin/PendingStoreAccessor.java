/*
 * Mixin interface giving a getter and a setter for the data compound of IOWorker's nested
 * PendingStore, a class named by string because it cannot be referenced directly.
 */
package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.chunk.storage.IOWorker$PendingStore")
public interface PendingStoreAccessor {
    @Accessor("data")
    CompoundTag pregen$getData();

    @Accessor("data")
    void pregen$setData(CompoundTag data);
}
