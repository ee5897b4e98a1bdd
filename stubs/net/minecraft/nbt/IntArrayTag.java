// Stand-in for the game's IntArrayTag: an array of ints (used for UUIDs).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Wraps the given int array without copying it, so later changes to that array show through; copy
 * clones it.
 */
public class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getAsIntArray() {
        return values;
    }

    public IntArrayTag copy() {
        return new IntArrayTag(values.clone());
    }

    public boolean equals(Object other) {
        return other instanceof IntArrayTag array && Arrays.equals(values, array.values);
    }

    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public String toString() {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]"));
    }
}
