// Stand-in for the game's field collector: keeps only the selected fields that are there with the
// selected type, inside their parent where nested.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public final class CollectFields implements StreamTagVisitor {
    private final FieldSelector[] selectors;
    private final CompoundTag result = new CompoundTag();

    public CollectFields(FieldSelector... selectors) {
        this.selectors = selectors;
    }

    /**
     * Works on a root that has already been fully read, where the game's collector visits the
     * stream and skips the fields it was not asked for.
     */
    @Override
    public void visitRoot(CompoundTag root) {
        for (FieldSelector selector : selectors) {
            Tag from = selector.parent() == null ? root : root.get(selector.parent());
            Tag field = from instanceof CompoundTag compound ? compound.get(selector.name()) : null;
            if (field != null && field.getId() == selector.type().id()) {
                CompoundTag into = result;
                if (selector.parent() != null) {
                    into = result.getCompoundOrEmpty(selector.parent());
                    result.put(selector.parent(), into);
                }
                into.put(selector.name(), field);
            }
        }
    }

    public Tag getResult() {
        return result;
    }
}
