package net.zenrora.horde;

import java.util.List;
import java.util.Optional;

/**
 * Sanitized configuration values, consumed by the runtime logic.
 * Obtained from the configuration through {@link HordeConfig#settings()}.
 *
 * @param enabled                   global master switch for horde events
 * @param nightsBetweenHordes       night interval between hordes (1 = every night)
 * @param extraPlayerFactor         horde growth per player above the first
 * @param groupRadius               horizontal radius used to group players into one horde
 * @param zoneRadius                horizontal radius of the area taken into account
 * @param firstSpawnTick            time of day (within the night) of the first spawn
 * @param dawnTick                  time of day (within the night) at which the horde window ends
 * @param spawnWindowTicks          window over which a horde's mobs are spread
 * @param spawnMinDistance          minimum spawn distance
 * @param spawnMaxDistance          maximum spawn distance
 * @param seekIntervalTicks         interval between seeks for the nearest player
 * @param seekDurationTicks         duration of a seek
 * @param pools                     the available mob pools
 */
public record HordeSettings(
        boolean enabled,
        int nightsBetweenHordes,
        double extraPlayerFactor,
        int groupRadius,
        int zoneRadius,
        int firstSpawnTick,
        int dawnTick,
        int spawnWindowTicks,
        int spawnMinDistance,
        int spawnMaxDistance,
        int seekIntervalTicks,
        int seekDurationTicks,
        List<HordePool> pools) {
    public static final int DEFAULT_FIRST_SPAWN_TICK = 13000;
    public static final int DEFAULT_DAWN_TICK = 23000;

    public HordeSettings {
        pools = List.copyOf(pools);
    }

    /**
     * Normalizes inconsistent values, keeping a warning for each correction.
     *
     * @param warnings list where to record the applied corrections
     * @return cleaned-up settings
     */
    public HordeSettings sanitized(List<String> warnings) {
        int minDistance = spawnMinDistance;
        int maxDistance = spawnMaxDistance;
        // Swapped rather than reset, so both configured distances are kept.
        if (maxDistance < minDistance) {
            warnings.add("spawn_max_distance is lower than spawn_min_distance, swapping them");
            minDistance = spawnMaxDistance;
            maxDistance = spawnMinDistance;
        }
        int firstSpawn = firstSpawnTick;
        int dawn = dawnTick;
        // Equal values are reset too. Both ticks are reset together so the window stays positive:
        // 10000 ticks with the defaults.
        if (dawn <= firstSpawn) {
            warnings.add("dawn_tick must be after first_spawn_tick, using " + DEFAULT_FIRST_SPAWN_TICK + " and " + DEFAULT_DAWN_TICK);
            firstSpawn = DEFAULT_FIRST_SPAWN_TICK;
            dawn = DEFAULT_DAWN_TICK;
        }
        // All other fields pass through unchanged; no other range is checked here.
        return new HordeSettings(enabled, nightsBetweenHordes, extraPlayerFactor, groupRadius, zoneRadius,
                firstSpawn, dawn, spawnWindowTicks,
                minDistance, maxDistance, seekIntervalTicks, seekDurationTicks, pools);
    }

    /** The pools that can be rolled for a horde. */
    public List<HordePool> enabledPools() {
        return pools.stream().filter(HordePool::enabled).toList();
    }

    /** Looks up a pool by unique name, in the configured list. */
    public Optional<HordePool> pool(String name) {
        // With duplicate names the first match wins. Disabled pools are found too.
        return pools.stream().filter(pool -> pool.name().equals(name)).findFirst();
    }
}
