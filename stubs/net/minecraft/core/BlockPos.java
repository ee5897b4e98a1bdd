// Stand-in for the game's BlockPos: an immutable block position.
package net.minecraft.core;

/**
 * An immutable block position as a record, so equals and toString come from its three ints; the
 * game's BlockPos is a class extending Vec3i.
 */
public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return new BlockPos(x, y + n, z);
    }

    public BlockPos below() {
        return new BlockPos(x, y - 1, z);
    }

    public BlockPos east(int n) {
        return new BlockPos(x + n, y, z);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }
}
