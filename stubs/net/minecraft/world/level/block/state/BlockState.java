// Stand-in for the game's BlockState: the flat world's stone (solid) or air.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Only stone and air exist, with no properties, and no state ever holds a fluid.
 */
public record BlockState(String name, boolean solid) {
    public static final BlockState STONE = new BlockState("minecraft:stone", true);
    public static final BlockState AIR = new BlockState("minecraft:air", false);

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return solid;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }
}
