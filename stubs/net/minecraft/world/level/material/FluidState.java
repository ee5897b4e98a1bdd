// Stand-in for the game's FluidState: the flat world has no fluids, so it is always empty.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
}
