/*
 * Unit-tests the pure rules under raids without a server, each through a few chosen values that
 * pin its boundaries. Random choices are lambdas that take the bound and return a fixed index, so
 * every expected pick follows from that index.
 */
package net.zenrora.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under the raid jobs: settings repair, sizes, pacing, the night clock, grouping and rolls. */
class HordeRulesTest {

    private static HordeSettings settings(int firstSpawn, int dawn, int minDistance, int maxDistance) {
        // Only the first-spawn and dawn ticks and the spawn distances vary; the other values stay
        // fixed and the pool list is empty.
        return new HordeSettings(true, 1, 0.3, 128, 128, firstSpawn, dawn, 3000, minDistance, maxDistance, 200, 60, List.of());
    }

    @Test
    void sanitizedMendsInconsistentTicksAndDistances() {
        List<String> warnings = new ArrayList<>();
        // Both faults at once: max below min is swapped to 24 and 40, and a dawn not after the
        // first spawn resets both ticks to 13000 and 23000.
        HordeSettings fixed = settings(15000, 15000, 40, 24).sanitized(warnings);
        assertEquals(List.of(24, 40, 13000, 23000),
                List.of(fixed.spawnMinDistance(), fixed.spawnMaxDistance(), fixed.firstSpawnTick(), fixed.dawnTick()));
        assertEquals(List.of("spawn_max_distance is lower than spawn_min_distance, swapping them",
                "dawn_tick must be after first_spawn_tick, using 13000 and 23000"), warnings);

        warnings.clear();
        // Dawn one tick after first spawn and equal distances are valid, so the record comes back
        // equal and no warning is added.
        assertEquals(settings(14000, 14001, 24, 24), settings(14000, 14001, 24, 24).sanitized(warnings));
        assertTrue(warnings.isEmpty());
    }

    @Test
    void hordeSize() {
        // 20 base, factor 0.3, 2 players: 20 + 20 × 0.3 = 26 for the one extra player; 0 players
        // still gives the base 20.
        assertEquals(26, HordeMath.hordeSize(20, 0.3, 2));
        assertEquals(20, HordeMath.hordeSize(20, 0.3, 0));
        // 10 + 2 * 10 * 0.1 is 12.000000000000002 in doubles: the epsilon keeps it at 12.
        assertEquals(12, HordeMath.hordeSize(10, 0.1, 3));
    }

    @Test
    void spawnAndDespawnPacing() {
        // For 10 mobs over 100 ticks each case fits one mob at tick 0 plus floor(10 × t / 100),
        // capped at 10; before the start or with no mobs nothing is due.
        assertEquals(List.of(0, 1, 6, 10, 10, 0), List.of(HordeMath.dueSpawns(10, -1, 100), HordeMath.dueSpawns(10, 0, 100),
                HordeMath.dueSpawns(10, 50, 100), HordeMath.dueSpawns(10, 99, 100), HordeMath.dueSpawns(10, 100, 100),
                HordeMath.dueSpawns(0, 50, 100)));
        // For 10 mobs over 400 ticks each case fits ceil(10 × t / 400): 40 ticks gives exactly 1,
        // one tick more gives 2.
        assertEquals(List.of(0, 1, 1, 2, 10), List.of(HordeMath.dueDespawns(10, 0, 400), HordeMath.dueDespawns(10, 1, 400),
                HordeMath.dueDespawns(10, 40, 400), HordeMath.dueDespawns(10, 41, 400), HordeMath.dueDespawns(10, 400, 400)));
        // One mob behind spawns at once; a backlog waits for the catch-up interval.
        assertTrue(HordeMath.shouldSpawnNow(0, 1, 0));
        // With nothing spawned and 2 due, waiting 19 ticks is not enough and 20 is.
        assertFalse(HordeMath.shouldSpawnNow(0, 2, 19));
        assertTrue(HordeMath.shouldSpawnNow(0, 2, 20));
        // Once the first argument reaches the due count nothing spawns, however long it has
        // waited.
        assertFalse(HordeMath.shouldSpawnNow(2, 2, 100));
    }

    @Test
    void nightClock() {
        // Nights are 24000-tick days counted with floor division, so time -1 falls in night -1 and
        // 23999 is still night 0.
        assertEquals(List.of(-1L, 0L, 1L), List.of(NightSchedule.night(-1), NightSchedule.night(23999), NightSchedule.night(24000)));
        // Time of day stays in 0 to 23999 even for negative time.
        assertEquals(23999, NightSchedule.timeOfDay(-1));
        assertFalse(NightSchedule.shouldEvaluate(12440, -1, 23000));
        // Evaluation starts at 12441, not 12440, and stops at the dawn tick 23000.
        assertTrue(NightSchedule.shouldEvaluate(12441, -1, 23000));
        assertFalse(NightSchedule.shouldEvaluate(23000, -1, 23000));
        // 36500 is 12500 into night 1, but night 1 is given as already seen, so it is not
        // evaluated again.
        assertFalse(NightSchedule.shouldEvaluate(36500, 1, 23000));
        // A first value below the second gives their difference, 3 - 5 = -2; one above gives 0.
        assertEquals(List.of(-2L, 0L), List.of(NightSchedule.backwardShift(3, 5), NightSchedule.backwardShift(6, 5)));
        assertEquals(List.of(8L, 4L), List.of(NightSchedule.initialLastSeenNight(4, 7), NightSchedule.initialLastSeenNight(4, 2)));
    }

    @Test
    void seedsClaimOnlyPlayersWithinTheRadius() {
        List<PlayerGrouping.Point> points = List.of(new PlayerGrouping.Point(0, 0), new PlayerGrouping.Point(100, 0),
                new PlayerGrouping.Point(200, 0));
        // The first seed claims its neighbour but not the neighbour's neighbour: no chaining.
        assertEquals(List.of(List.of(0, 1), List.of(2)), PlayerGrouping.group(points, 128, bound -> 0));
        // A roll of 1 for the bound 3 makes player 1 the first seed; at 100 from both others it
        // claims both within 128.
        assertEquals(List.of(List.of(1, 0, 2)), PlayerGrouping.group(points, 128, bound -> bound == 3 ? 1 : 0));
        assertEquals(List.of(), PlayerGrouping.group(List.of(), 128, bound -> 0));
    }

    @Test
    void poolsAndMobsAreRolledByWeight() {
        HordePool off = pool("off", 1000, false);
        HordePool a = pool("a", 1, true);
        HordePool b = pool("b", 2, true);
        // The disabled pool's weight is not in the roll, and it is never drawn.
        assertEquals(a, HordePool.pick(List.of(off, a, b), bound -> bound == 3 ? 0 : -1));
        assertEquals(b, HordePool.pick(List.of(off, a, b), bound -> bound == 3 ? 1 : -1));
        assertEquals(b, HordePool.pick(List.of(off, a, b), bound -> bound == 3 ? 2 : -1));

        HordePool mobs = new HordePool("m", "M", 1, true, 1, false, false, List.of(), List.of(),
                List.of(new HordePool.Entry("minecraft:zombie", 3), new HordePool.Entry("minecraft:skeleton", 1)));
        // Weights 3 and 1 give rolls 0 to 2 to the zombie and 3 to the skeleton.
        assertEquals("minecraft:zombie", mobs.pickMob(bound -> 2));
        assertEquals("minecraft:skeleton", mobs.pickMob(bound -> 3));
    }

    /**
     * A one-mob pool where only name, weight and enabled vary.
     */
    private static HordePool pool(String name, int weight, boolean enabled) {
        return new HordePool(name, name, weight, enabled, 1, false, false, List.of(), List.of(),
                List.of(new HordePool.Entry("minecraft:zombie", 1)));
    }
}
