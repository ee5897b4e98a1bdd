// Stand-in for the game's GameTestHelper: a running game test's level, origin, assertions and sequence.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Holds one test's level, origin, success flag and its latest sequence.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private GameTestSequence sequence;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return new BlockPos(origin.getX() + relative.getX(), origin.getY() + relative.getY(),
                origin.getZ() + relative.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    public GameTestSequence startSequence() {
        // A second call replaces the earlier sequence, so only the latest one is ticked; the
        // game's helper keeps every sequence it starts.
        sequence = new GameTestSequence(this);
        return sequence;
    }

    /** The sequence started by the test function, or null. */
    public GameTestSequence sequence() {
        return sequence;
    }
}
