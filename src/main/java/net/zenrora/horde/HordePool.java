package net.zenrora.horde;

import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * A selectable mob combination for hordes: which mobs, how many, with which
 * behaviour. Selection by total weight: a pool with weight 50 appears
 * half as often as one with weight 100.
 *
 * @param name             unique identifier
 * @param displayName      name of the horde shown to players
 * @param weight           relative weight of selection
 * @param baseMobCount     total mobs of the horde with 1 player ("total", not each)
 * @param despawnAtDawn    whether leftover members get discarded at dawn
 * @param neutralAggression whether the members use neutral aggression
 * @param victoryEffects   effects given when the horde ends in victory
 * @param defeatEffects    effects given when the horde ends in defeat
 * @param mobs             mob ids with weight
 */
public record HordePool(String name,
                        String displayName,
                        int weight,
                        boolean enabled,
                        int baseMobCount,
                        boolean despawnAtDawn,
                        boolean neutralAggression,
                        List<EffectSpec> victoryEffects,
                        List<EffectSpec> defeatEffects,
                        List<Entry> mobs) {
    /** A mob of the composition: entity id and selection weight. */
    public record Entry(String entityId, int weight) {
    }

    public static final int DEFAULT_BASE_MOB_COUNT = 1;
    public static final int MAX_BASE_MOB_COUNT = 500;

    public HordePool {
        // Stored lists are immutable; List.copyOf throws on null lists or null elements.
        victoryEffects = List.copyOf(victoryEffects);
        defeatEffects = List.copyOf(defeatEffects);
        mobs = List.copyOf(mobs);
    }

    /**
     * Picks a mob id of the pool by weight.
     *
     * @param randomBelow function returning an int in {@code [0, bound)}
     */
    public String pickMob(IntUnaryOperator randomBelow) {
        // Example: weights 3 and 1. Rolls 0–2 pick the first mob, roll 3 the second. The total
        // must be positive for a RandomSource-backed nextInt.
        int roll = randomBelow.applyAsInt(mobs.stream().mapToInt(Entry::weight).sum());
        for (Entry entry : mobs) {
            roll -= entry.weight();
            if (roll < 0) {
                return entry.entityId();
            }
        }
        // Reached only if the roll is at or above the total weight; an empty mob list throws here.
        return mobs.get(mobs.size() - 1).entityId();
    }

    /**
     * Rolls a pool among the enabled ones, by total weight.
     *
     * @param pools the configured pools, at least one of them enabled
     * @return the rolled pool
     */
    public static HordePool pick(List<HordePool> pools, IntUnaryOperator randomBelow) {
        // Filters again, so passing all configured pools is also valid.
        List<HordePool> enabled = pools.stream().filter(HordePool::enabled).toList();
        int roll = randomBelow.applyAsInt(enabled.stream().mapToInt(HordePool::weight).sum());
        for (HordePool pool : enabled) {
            roll -= pool.weight();
            if (roll < 0) {
                return pool;
            }
        }
        return enabled.get(enabled.size() - 1);
    }
}
