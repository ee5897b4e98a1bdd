// Stand-in for the game's numeric tags: one byte, int, long or double value; booleans are bytes 0/1.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    public NumericTag copy() {
        return this;
    }

    public String toString() {
        return value + (value instanceof Byte ? "b" : value instanceof Long ? "L" : value instanceof Double ? "d" : "");
    }
}
