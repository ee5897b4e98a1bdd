// Stand-in for the game's StringTag: one string value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public StringTag copy() {
        return this;
    }

    public String toString() {
        return '"' + value + '"';
    }
}
