package net.zenrora.horde;

/**
 * Day-cycle arithmetic for the server-clock scheduler.
 *
 * <p>Stateless and side-effect-free, so it can be unit tested without a server.
 */
public final class NightSchedule {

    /** Length of Minecraft's day/night cycle in ticks. */
    public static final int TICKS_PER_DAY = 24000;

    /** The tick of day a horde evaluation is scheduled at. */
    public static final int EVALUATION_TICK = 12441;

    private NightSchedule() {
    }

    /** The night number a day time belongs to (floored: a time of {@code -1} belongs to night -1). */
    public static long night(long dayTime) {
        // floorDiv rounds toward negative infinity: 23999 is night 0, 24000 is night 1, and -1 is
        // night -1.
        return Math.floorDiv(dayTime, TICKS_PER_DAY);
    }

    /** The tick of day in {@code [0, 24000)}. */
    public static int timeOfDay(long dayTime) {
        // floorMod keeps the result non-negative: -1 maps to 23999.
        return Math.floorMod(dayTime, TICKS_PER_DAY);
    }

    /**
     * Whether to roll tonight's raid: the night of {@code dayTime} has not been evaluated yet,
     * the evaluation tick has been reached, and dawn has not.
     */
    public static boolean shouldEvaluate(long dayTime, long lastEvaluatedNight, int dawnTick) {
        int timeOfDay = timeOfDay(dayTime);
        // Example: dayTime 36500 is night 1 at tick 12500, and it is evaluated when the last
        // evaluated night is below 1 and dawnTick is above 12500. A dawnTick of at most
        // EVALUATION_TICK never evaluates.
        return night(dayTime) > lastEvaluatedNight
                && timeOfDay >= EVALUATION_TICK
                && timeOfDay < dawnTick;
    }

    /** Whether a scheduled horde night has arrived: at or after the scheduled night. */
    public static boolean isHordeDue(long night, long nextHordeNight) {
        return night >= nextHordeNight;
    }

    /** The absolute day time of a tick within the given night. */
    public static long absoluteTime(long night, int tickOfDay) {
        // This inverts night and timeOfDay: night 2 at tick 12441 gives 60441.
        return night * TICKS_PER_DAY + tickOfDay;
    }

    /**
     * The {@code lastSeenNight} adjustment when the current night is behind the last seen one:
     * the (negative) difference, or 0 when time did not go backwards.
     */
    public static long backwardShift(long currentNight, long lastSeenNight) {
        // Current 3 with last seen 5 gives -2. Current 6 gives 0.
        return Math.min(0, currentNight - lastSeenNight);
    }

    /**
     * The last seen night to start from: the current night, or the night after the last
     * evaluated one when that lies ahead of the current night.
     */
    public static long initialLastSeenNight(long currentNight, long lastEvaluatedNight) {
        // Current 4 with last evaluated 7 gives 8.
        return lastEvaluatedNight > currentNight ? lastEvaluatedNight + 1 : currentNight;
    }
}
