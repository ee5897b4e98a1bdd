// Stand-in for the game's WorldBorder: the border of a world as large as the game allows.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final int SIZE = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX()) < SIZE && Math.abs(pos.getZ()) < SIZE;
    }
}
