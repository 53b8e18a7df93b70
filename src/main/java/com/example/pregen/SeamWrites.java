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
            int bits = bitsFor(palette.size());
            // While the palette has one entry there is no data, and every block is entry 0.
            long[] data = blockStates.getLongArray("data").orElseGet(() -> new long[longsFor(bits)]);
            int index = ((write.y() & 15) << 8) | ((write.z() & 15) << 4) | (write.x() & 15);
            int entry = palette.indexOf(write.state());
            if (entry >= 0 && get(data, bits, index) == entry) continue;
            if (entry < 0) {
                palette.add(write.state());
                entry = palette.size() - 1;
            }
            int newBits = bitsFor(palette.size());
            // A palette that needs more bits repacks all 4096 entries at the new width.
            if (newBits != bits) data = repack(data, bits, newBits);
            set(data, newBits, index, entry);
            blockStates.putLongArray("data", data);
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
    private static int longsFor(int bits) {
        int perLong = Long.SIZE / bits;
        return (SECTION_BLOCKS + perLong - 1) / perLong;
    }

    private static int get(long[] data, int bits, int index) {
        int perLong = Long.SIZE / bits;
        return (int) ((data[index / perLong] >>> (index % perLong * bits)) & ((1L << bits) - 1));
    }

    private static void set(long[] data, int bits, int index, int entry) {
        int perLong = Long.SIZE / bits;
        int shift = index % perLong * bits;
        data[index / perLong] = (data[index / perLong] & ~(((1L << bits) - 1) << shift)) | ((long) entry << shift);
    }

    private static long[] repack(long[] data, int bits, int newBits) {
        long[] repacked = new long[longsFor(newBits)];
        for (int i = 0; i < SECTION_BLOCKS; i++) set(repacked, newBits, i, get(data, bits, i));
        return repacked;
    }
}
