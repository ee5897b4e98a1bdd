package net.zenrora.horde;

/**
 * Pure functions of the horde math: size formula and spawn/despawn pacing.
 * Each pacing function answers "how many by now?" for a given elapsed time.
 */
public final class HordeMath {
    /** Minimum ticks between emissions while more than one mob is behind. */
    public static final int CATCH_UP_INTERVAL_TICKS = 20;

    private HordeMath() {
    }

    /**
     * Total number of mobs of a horde.
     *
     * @param baseCount         the pool's mobs of a horde with 1 player
     * @param extraPlayerFactor multiplier for each player above the first (1.0 = +100%)
     * @param players           players in the group (at least 1)
     * @return {@code ceil(base × (1 + (players−1) × factor))}, with a floating-point epsilon
     */
    public static int hordeSize(int baseCount, double extraPlayerFactor, int players) {
        // Zero or negative player counts are treated as one player.
        int extraPlayers = Math.max(0, players - 1);
        double size = baseCount + extraPlayers * baseCount * extraPlayerFactor;
        // The epsilon stops float noise such as 12.000000000001 from rounding up to 13.
        return (int) Math.ceil(size - 1.0e-9);
    }

    /**
     * How many mobs should have spawned {@code elapsedSinceStart} ticks after the start:
     * uniform pacing over {@code spawnWindowTicks}, the first one immediately.
     *
     * @return the number of due spawns in {@code [0, total]}
     */
    public static int dueSpawns(int total, long elapsedSinceStart, int spawnWindowTicks) {
        if (elapsedSinceStart < 0 || total <= 0) {
            return 0;
        }
        if (elapsedSinceStart >= spawnWindowTicks) {
            return total;
        }
        // The first one at the start (+1), the rest evenly spaced.
        return (int) Math.min(total, total * elapsedSinceStart / spawnWindowTicks + 1);
    }

    /**
     * How many mobs should have despawned {@code elapsedSinceEnd} ticks after the end,
     * paced over {@code spawnWindowTicks}: the first one right after the end, all of
     * them once the window has passed.
     *
     * @return the number of due despawns in {@code [0, total]}
     */
    public static int dueDespawns(int total, long elapsedSinceEnd, int spawnWindowTicks) {
        // At the end tick itself nothing is due; despawns begin one tick later.
        if (elapsedSinceEnd <= 0 || total <= 0) {
            return 0;
        }
        if (elapsedSinceEnd >= spawnWindowTicks) {
            return total;
        }
        // Rounded up, so the first one goes right after the end.
        return (int) Math.min(total, (total * elapsedSinceEnd + spawnWindowTicks - 1) / spawnWindowTicks);
    }

    /**
     * Whether to spawn now: always when exactly one mob is behind, and when more
     * are behind only once {@link #CATCH_UP_INTERVAL_TICKS} ticks have passed
     * since the last spawn.
     */
    public static boolean shouldSpawnNow(int spawned, int due, int ticksSinceLastSpawn) {
        int behind = due - spawned;
        if (behind <= 0) {
            return false;
        }
        // A single missing mob spawns at once; a larger backlog drains at most one per
        // CATCH_UP_INTERVAL_TICKS.
        return behind <= 1 || ticksSinceLastSpawn >= CATCH_UP_INTERVAL_TICKS;
    }

    /** Squared horizontal distance between two points. */
    public static double horizontalDistanceSq(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return dx * dx + dz * dz;
    }

    /** Whether two points on the horizontal plane are within {@code radius}. */
    public static boolean withinHorizontal(double x1, double z1, double x2, double z2, double radius) {
        // Compared squared, so no square root is needed.
        return horizontalDistanceSq(x1, z1, x2, z2) <= radius * radius;
    }
}
