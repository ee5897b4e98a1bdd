// Stand-in for the game's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An ordered list that accepts tags of any type, mixed freely, and builds on AbstractList.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public Tag get(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }

    public void add(int index, Tag tag) {
        tags.add(index, tag);
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    public String toString() {
        return tags.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
