// Stand-in for the game's Tag: the common type of every value a CompoundTag holds.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
