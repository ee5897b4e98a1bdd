/*
 * Defines the night-raid config spec and turns its values into a cached HordeSettings. settings()
 * returns a test override if one is set, then the cached settings, and otherwise builds them with
 * rebuild(). rebuild reads each pool table into a raw record and has PoolParser check it against
 * the built-in entity and effect registries. It then sanitizes the settings, logs every warning
 * and caches the result. A loading or reloading event for this spec clears the cache, so the next
 * settings() call rebuilds from the new values.
 */
package net.zenrora.horde;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Raid config. Parsed values are cached; a (re)load invalidates.
 */
public final class HordeConfig {
    private static final Logger LOGGER = LogManager.getLogger(HordeConfig.class);
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.IntValue NIGHTS_BETWEEN_HORDES;
    private static final ModConfigSpec.DoubleValue EXTRA_PLAYER_FACTOR;
    private static final ModConfigSpec.IntValue GROUP_RADIUS;
    private static final ModConfigSpec.IntValue ZONE_RADIUS;
    private static final ModConfigSpec.IntValue FIRST_SPAWN_TICK;
    private static final ModConfigSpec.IntValue DAWN_TICK;
    private static final ModConfigSpec.IntValue SPAWN_WINDOW_TICKS;
    private static final ModConfigSpec.IntValue SPAWN_MIN_DISTANCE;
    private static final ModConfigSpec.IntValue SPAWN_MAX_DISTANCE;
    private static final ModConfigSpec.IntValue SEEK_INTERVAL_SECONDS;
    private static final ModConfigSpec.IntValue SEEK_DURATION_SECONDS;
    private static final ModConfigSpec.ConfigValue<List<? extends UnmodifiableConfig>> POOLS;

    /**
     * Cached settings, or null when never built or cleared by invalidate. It is volatile so the
     * unsynchronized read in settings() sees what rebuild and invalidate write.
     */
    private static volatile HordeSettings current;
    /**
     * When non-null, settings() returns this without looking at current or the spec.
     */
    private static volatile HordeSettings testOverride;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Master switch for night raids.")
                .define("enabled", true);
        NIGHTS_BETWEEN_HORDES = b.comment("A raid happens every this many nights (1 = every night). A skipped raid night postpones the raid to the next night.")
                .defineInRange("nights_between_raids", 1, 1, 1000);
        // For example, by this formula a pool with T = 20 and N = 3 players at the default 0.3
        // gives ceil(20 + 2 * 20 * 0.3) = 32 mobs.
        EXTRA_PLAYER_FACTOR = b.comment("Raid size for N grouped players = ceil(T + (N - 1) * T * extra_player_factor), where T is the pool's base_mob_count.")
                .defineInRange("extra_player_factor", 0.3, 0.0, 10.0);
        GROUP_RADIUS = b.comment("Players within this horizontal distance of a raid center share its raid.")
                .defineInRange("group_radius", 128, 16, 512);
        ZONE_RADIUS = b.comment("Horizontal radius of a raid zone around its fixed center.")
                .defineInRange("zone_radius", 128, 16, 512);
        // The lower bound comes from NightSchedule.EVALUATION_TICK rather than a literal, so the
        // allowed range follows that constant.
        FIRST_SPAWN_TICK = b.comment("Time of day when the first raid mob appears. The raid itself starts at 12441, 100 ticks before beds work.")
                .defineInRange("first_spawn_tick", HordeSettings.DEFAULT_FIRST_SPAWN_TICK, NightSchedule.EVALUATION_TICK, 22999);
        DAWN_TICK = b.comment("Time of day when active raids end as survived.")
                .defineInRange("dawn_tick", HordeSettings.DEFAULT_DAWN_TICK, 13001, 23999);
        SPAWN_WINDOW_TICKS = b.comment("Mobs trickle in evenly over this many ticks after first_spawn_tick (1000 ticks = 1 in-game hour).")
                .defineInRange("spawn_window_ticks", 3000, 1, 10000);
        SPAWN_MIN_DISTANCE = b.comment("Minimum horizontal distance from any player at which raid mobs appear.")
                .defineInRange("spawn_min_distance", 24, 8, 128);
        SPAWN_MAX_DISTANCE = b.comment("Maximum horizontal distance from the chosen player at which raid mobs appear.")
                .defineInRange("spawn_max_distance", 40, 8, 128);
        SEEK_INTERVAL_SECONDS = b.comment(
                        "A raid mob without a target walks towards the nearest player in its zone every this many seconds...")
                .defineInRange("seek_interval_seconds", 10, 1, 600);
        SEEK_DURATION_SECONDS = b.comment("...for this many seconds.")
                .defineInRange("seek_duration_seconds", 3, 1, 600);
        // The list may be empty, and any element that is not a table fails validation. newPool
        // creates the element for new entries, and defaultPools gives the initial list.
        POOLS = b.comment("Mob pools. One enabled pool is drawn per raid night by weight; its display_name titles the boss bar.",
                        "enabled (true/false, default true): disabled pools are kept but never drawn.",
                        "base_mob_count (1-500, default 1): raid size for a single player (T above).",
                        "despawn_at_dawn (true/false, default false): when the raid time ends, the surviving mobs vanish one by one instead of staying as normal mobs.",
                        "neutral_aggression (true/false, default false): neutral mobs (endermen, wolves, bees, iron golems...) attack the players they see without being provoked.",
                        "victory_effects / defeat_effects (default none): effects given to the players in the zone when the raid is defeated / when dawn comes first.",
                        "  Each entry is \"namespace:id=ticks\" or \"namespace:id=ticks:level\" (level 0 = I, 1 = II), e.g. [\"minecraft:haste=1000\", \"minecraft:speed=600:1\"].",
                        "Each entry of 'mobs' is \"namespace:id=weight\". Any mob works; entries that are not mobs are skipped.")
                .defineListAllowEmpty(List.of("pools"), HordeConfig::defaultPools, HordeConfig::newPool,
                        value -> value instanceof UnmodifiableConfig);
        SPEC = b.build();
    }

    private HordeConfig() {}

    /**
     * Each volatile is read once into a local, so the null check and the return see the same value
     * even if another thread writes in between. This fast path takes no lock.
     */
    public static HordeSettings settings() {
        var override = testOverride;
        if (override != null) {
            return override;
        }
        var settings = current;
        // rebuild does not re-check current, so two callers that both saw null each build settings
        // in turn, and the later one is stored.
        return settings != null ? settings : rebuild();
    }

    /** Test hook: overrides {@link #settings()} until reset with null. */
    public static void overrideForTests(HordeSettings testSettings) {
        testOverride = testSettings;
    }

    public static void onConfigLoading(ModConfigEvent.Loading event) {
        invalidate(event);
    }

    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        invalidate(event);
    }

    /**
     * Only events for this spec clear the cache, so reloads of other mods' configs leave it alone. It waits for a
     * rebuild in progress, so settings built from the old values are cleared rather than cached.
     */
    private static synchronized void invalidate(ModConfigEvent event) {
        if (event.getConfig().getSpec() == SPEC) {
            current = null;
        }
    }

    /**
     * Synchronized with invalidate, so a clear that arrives mid-build waits and then discards the
     * settings stored here.
     */
    private static synchronized HordeSettings rebuild() {
        var rawPools = new ArrayList<PoolParser.RawPool>();
        // Only name and display_name are turned into strings here. Other values are passed as read
        // so that PoolParser does its own type checks, and a 'mobs' value that is not a list is
        // passed as null.
        for (var pool : value(POOLS)) {
            var mobs = pool.get("mobs");
            rawPools.add(new PoolParser.RawPool(
                    asString(pool.get("name")),
                    asString(pool.get("display_name")),
                    pool.get("weight"),
                    pool.get("enabled"),
                    pool.get("base_mob_count"),
                    pool.get("despawn_at_dawn"),
                    pool.get("neutral_aggression"),
                    asList(pool.get("victory_effects")),
                    asList(pool.get("defeat_effects")),
                    mobs instanceof List<?> list ? list : null));
        }
        PoolParser.Result parsed = PoolParser.parse(rawPools, HordeConfig::entityExists, HordeConfig::effectExists);
        // A copy of the parser warnings is passed to sanitized, and the warnings collected in it
        // are all logged below.
        var warnings = new ArrayList<>(parsed.warnings());
        HordeSettings settings = new HordeSettings(
                value(ENABLED),
                value(NIGHTS_BETWEEN_HORDES),
                value(EXTRA_PLAYER_FACTOR),
                value(GROUP_RADIUS),
                value(ZONE_RADIUS),
                value(FIRST_SPAWN_TICK),
                value(DAWN_TICK),
                value(SPAWN_WINDOW_TICKS),
                value(SPAWN_MIN_DISTANCE),
                value(SPAWN_MAX_DISTANCE),
                value(SEEK_INTERVAL_SECONDS) * 20,
                value(SEEK_DURATION_SECONDS) * 20,
                parsed.pools()).sanitized(warnings);
        warnings.forEach(w -> LOGGER.warn("[custom_raids config] {}", w));
        // Even with no usable pool, the settings are still cached, so this warning is logged once
        // per rebuild, not on every call.
        if (settings.enabledPools().isEmpty()) {
            LOGGER.warn("[custom_raids config] no valid enabled pools: raids will not happen");
        }
        // Stored only after everything is built and logged, so readers never see partly built
        // settings.
        current = settings;
        return settings;
    }

    /**
     * ConfigValue.get() needs a loaded spec, so before loading the declared default is used. This
     * lets settings() work before the config file is read.
     */
    private static <T> T value(ModConfigSpec.ConfigValue<T> configValue) {
        return SPEC.isLoaded() ? configValue.get() : configValue.getDefault();
    }

    /**
     * Null stays null so a missing key differs from a present one. Other values become their text
     * form, for example 5 becomes "5".
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A single value written without brackets becomes a one-element list. For example,
     * "minecraft:speed=600" becomes ["minecraft:speed=600"]. Null stays null.
     */
    private static List<?> asList(Object value) {
        return value == null || value instanceof List<?> ? (List<?>) value : List.of(value);
    }

    private static boolean entityExists(String id) {
        // tryParse returns null for a malformed id, which then counts as not existing instead of
        // throwing.
        var location = Identifier.tryParse(id);
        return location != null && BuiltInRegistries.ENTITY_TYPE.containsKey(location);
    }

    private static boolean effectExists(String id) {
        var location = Identifier.tryParse(id);
        return location != null && BuiltInRegistries.MOB_EFFECT.containsKey(location);
    }

    /**
     * Default: one enabled zombie pool of 20 base mobs, drawn 95 to 5 between zombies and zombie
     * villagers, with no effects.
     */
    private static List<Config> defaultPools() {
        var zombies = newPool();
        zombies.set("name", "zombies");
        zombies.set("display_name", "Zombie Raid");
        zombies.set("weight", 1);
        zombies.set("enabled", true);
        zombies.set("base_mob_count", 20);
        zombies.set("despawn_at_dawn", false);
        zombies.set("neutral_aggression", false);
        zombies.set("victory_effects", List.of());
        zombies.set("defeat_effects", List.of());
        zombies.set("mobs", List.of("minecraft:zombie=95", "minecraft:zombie_villager=5"));
        return List.of(zombies);
    }

    /**
     * Pool tables are TOML configs so new entries match the file format.
     */
    private static Config newPool() {
        return TomlFormat.newConfig();
    }
}
