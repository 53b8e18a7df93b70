// Stand-in for the game's field selector: a field of a type, at the top level or inside the compound parent.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(String parent, TagType type, String name) {
    public FieldSelector(TagType type, String name) {
        this(null, type, name);
    }
}
