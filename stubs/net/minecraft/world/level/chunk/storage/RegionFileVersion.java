// Stand-in for the game's chunk compressions in a region file.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public enum RegionFileVersion {
    /**
     * The game also has LZ4 (id 4) and a custom compression (id 127), for which fromId here gives
     * null.
     */
    VERSION_GZIP(1), VERSION_DEFLATE(2), VERSION_NONE(3);

    private final int id;

    RegionFileVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion version : values()) {
            if (version.id == id) return version;
        }
        return null;
    }

    public InputStream wrap(InputStream in) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPInputStream(in);
            case VERSION_DEFLATE -> new InflaterInputStream(in);
            case VERSION_NONE -> in;
        };
    }

    public OutputStream wrap(OutputStream out) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPOutputStream(out);
            case VERSION_DEFLATE -> new DeflaterOutputStream(out);
            case VERSION_NONE -> out;
        };
    }
}
