package com.example.pregen;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Blocks that generation places across the border into chunks already saved. */
final class SeamWrites {
    private static final int SECTION_BLOCKS = 16 * 16 * 16;

    /** A block at world coordinates, with its state as a section's palette holds it. */
    record Write(int x, int y, int z, CompoundTag state) {
    }

    private SeamWrites() {
    }

    /**
     * Sets each write's block in the chunk's NBT. Writes into an absent section are skipped.
     *
     * @return whether any block changed
     */
    static boolean applyToSaved(CompoundTag chunk, List<Write> writes) {
        ListTag sections = chunk.getListOrEmpty("sections");
        boolean changed = false;
        for (Write write : writes) {
            CompoundTag blockStates = blockStates(sections, write.y() >> 4);
            ListTag palette = blockStates.getListOrEmpty("palette");
            // A section with no palette has no blocks to change.
            if (palette.isEmpty()) continue;
            // While the palette has one entry there is no data, and every block is entry 0.
            int[] entries = unpack(blockStates.getLongArray("data").orElse(null), bitsFor(palette.size()));
            int index = ((write.y() & 15) << 8) | ((write.z() & 15) << 4) | (write.x() & 15);
            int entry = palette.indexOf(write.state());
            if (entry >= 0 && entries[index] == entry) continue;
            if (entry < 0) {
                palette.add(write.state());
                entry = palette.size() - 1;
            }
            entries[index] = entry;
            // Packed at the palette's current width, so a palette that needs more bits repacks
            // all 4096 entries.
            blockStates.putLongArray("data", pack(entries, bitsFor(palette.size())));
            changed = true;
        }
        return changed;
    }

    /** The block_states of the section whose Y is sectionY, or an empty compound if it is absent. */
    private static CompoundTag blockStates(ListTag sections, int sectionY) {
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompoundOrEmpty(i);
            if (section.getByteOr("Y", (byte) 0) == sectionY) return section.getCompoundOrEmpty("block_states");
        }
        return new CompoundTag();
    }

    /** Each entry takes the bits that the largest palette index needs, and never fewer than 4. */
    private static int bitsFor(int paletteSize) {
        return Math.max(4, Integer.SIZE - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** A long holds 64 / bits entries, low bits first; no entry spans two longs. */
    private static int[] unpack(long[] data, int bits) {
        int[] entries = new int[SECTION_BLOCKS];
        if (data == null) return entries;
        int perLong = Long.SIZE / bits;
        long mask = (1L << bits) - 1;
        for (int i = 0; i < SECTION_BLOCKS; i++) {
            entries[i] = (int) ((data[i / perLong] >>> (i % perLong * bits)) & mask);
        }
        return entries;
    }

    private static long[] pack(int[] entries, int bits) {
        int perLong = Long.SIZE / bits;
        long[] data = new long[(SECTION_BLOCKS + perLong - 1) / perLong];
        for (int i = 0; i < SECTION_BLOCKS; i++) {
            data[i / perLong] |= (long) entries[i] << (i % perLong * bits);
        }
        return data;
    }
}
