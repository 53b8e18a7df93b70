/*
 * Mixin interface that calls RegionFile's non-public write with a buffer that is already framed,
 * as FramedChunkBuffer.frame() builds one.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFile.class)
public interface RegionFileInvoker {
    @Invoker("write")
    void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException;
}
