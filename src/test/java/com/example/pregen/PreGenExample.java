/*
 * A command-line walk-through of the pre-generation pieces on one world folder. It loads the
 * level's progress file or deletes it. It then asks WorldChunkIO which of the given chunks are
 * stored and writes a one-section stone chunk for each chunk that is not. Next it merges a dirt
 * block into every listed chunk, and finally it records the chunks as done and saves the progress.
 * The block, chunk and encode helpers build the minimal NBT and region frames that
 * WorldChunkIOTest reuses.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Drives the pre-generator's jobs on a world folder, doing the game's part with the stand-in server:
 * {@code <world folder> [--delete] <x,z>...}.
 */
final class PreGenExample {
    /**
     * A fixed seed; PreGenSaveFileTest shows that progress loaded under another seed reports
     * seedChanged and starts with no done chunks.
     */
    static final long SEED = 12345L;

    public static void main(String[] args) throws Exception {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of(args[0])), Level.OVERWORLD, SEED);
        // --delete must be the second argument; it removes the progress file and ends the run,
        // ignoring any coordinates, and prints whether a file was deleted.
        if (args.length > 1 && args[1].equals("--delete")) {
            System.out.println("progress deleted: " + PreGenSaveFile.delete(level));
            return;
        }
        PreGenSaveFile progress = PreGenSaveFile.load(level);
        System.out.println("progress file: " + progress.file());
        System.out.println("done chunks: " + progress.doneChunks() + (progress.hasLastRun()
                ? ", last run: center " + progress.lastCenterX() + "," + progress.lastCenterZ()
                        + " completed " + progress.lastCompleted()
                : ", no last run"));

        List<ChunkPos> chunks = new ArrayList<>();
        LongArrayList positions = new LongArrayList();
        // Each later argument is "x,z" in chunk coordinates; "5" alone throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
        // before anything is written.
        for (int i = 1; i < args.length; i++) {
            String[] xz = args[i].split(",");
            ChunkPos chunk = new ChunkPos(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
            chunks.add(chunk);
            positions.add(ChunkPos.pack(chunk.x(), chunk.z()));
        }
        WorldChunkIO io = WorldChunkIO.forLevel(level);
        // A single lookup covers all positions; any stored chunk, full or not, is left out of
        // encoding here, although it still gets a seam write below.
        LongSet stored = io.findStored(positions).join();
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>();
        Map<Long, List<SeamWrites.Write>> seams = new HashMap<>();
        for (ChunkPos chunk : chunks) {
            long pos = ChunkPos.pack(chunk.x(), chunk.z());
            String state = stored.contains(pos) ? " stored, skipped" : " not stored";
            System.out.println("chunk " + chunk.x() + "," + chunk.z() + state);
            if (!stored.contains(pos)) encoded.add(encode(chunk, chunk("minecraft:full")));
            // The block sits at the chunk's minimum x and z, Y 1, inside section 0; for chunk 2,3
            // that is x 32, z 48.
            seams.put(pos, List.of(new SeamWrites.Write(chunk.x() * 16, 1, chunk.z() * 16, block("minecraft:dirt"))));
        }
        // writeNew returns a PendingWrite at once; joining done() waits for every region batch, so
        // the merge below finds the new chunks saved.
        WorldChunkIO.WriteResult written = io.writeNew(encoded).done().join();
        System.out.println("written " + written.written + ", skipped " + written.skippedExisting
                + ", regions " + written.regionsDone + "/" + written.regions);
        // Each newly written chunk gains dirt; a chunk already stored counts only if its section 0
        // exists and does not already hold dirt at that spot.
        System.out.println("chunks changed by seam writes: " + io.mergeIntoSaved(seams).join());
        // Needs at least one coordinate argument, as chunks.get(0) below also does; Status prints
        // as "none" when it is absent.
        io.load(positions.getLong(0)).join().ifPresent(tag ->
                System.out.println("first chunk status: " + tag.getStringOr("Status", "none")));

        // Progress is marked only after the write and the merge have been joined, so an exception
        // above leaves the chunks unrecorded.
        progress.markDone(chunks);
        // The arguments come back as lastWorldK, lastCenterX, lastCenterZ and lastCompleted; the
        // first chunk serves as the center.
        progress.setLastRun(1, chunks.get(0).x(), chunks.get(0).z(), true);
        progress.save();
        System.out.println("saved, done chunks: " + progress.doneChunks());
    }

    /**
     * Only a Name and no properties, the form a palette entry takes.
     */
    static CompoundTag block(String name) {
        CompoundTag state = new CompoundTag();
        state.putString("Name", name);
        return state;
    }

    /** A chunk at the given status with one section of stone at Y 0. */
    static CompoundTag chunk(String status) {
        // A one-entry palette with no data array means every block is entry 0, stone; SeamWrites
        // then starts from 256 zero longs at 4 bits.
        ListTag palette = new ListTag();
        palette.add(block("minecraft:stone"));
        CompoundTag blockStates = new CompoundTag();
        blockStates.put("palette", palette);
        CompoundTag section = new CompoundTag();
        // Section Y 0 covers world Y 0 to 15, so the seam writes at Y 1 land here.
        section.putByte("Y", (byte) 0);
        section.put("block_states", blockStates);
        ListTag sections = new ListTag();
        sections.add(section);
        CompoundTag chunk = new CompoundTag();
        chunk.putString("Status", status);
        chunk.put("sections", sections);
        return chunk;
    }

    /**
     * Closing the deflate stream through try-with-resources finishes compression before frame()
     * reads the byte count; the frame carries the version's id.
     */
    static WorldChunkIO.EncodedChunk encode(ChunkPos pos, CompoundTag chunk) throws IOException {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
        try (DataOutputStream out = new DataOutputStream(version.wrap(framed))) {
            NbtIo.write(chunk, out);
        }
        return new WorldChunkIO.EncodedChunk(pos, framed.frame());
    }
}
