package net.zenrora.horde;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Turns raw (already deserialized) pool configuration into validated {@link HordePool}s.
 *
 * <p>Input is deliberately untyped ({@code Object} fields): the file may contain wrong types,
 * and every problem in it becomes a warning rather than a crash. Pure logic over predicates, so
 * the rules are unit testable without a running game.
 */
public final class PoolParser {

    /** One raw pool entry as read from the configuration. */
    public record RawPool(String name, String displayName, Object weight, Object enabled,
            Object baseMobCount, Object despawnAtDawn, Object neutralAggression,
            List<?> victoryEffects, List<?> defeatEffects, List<?> mobs) {
    }

    /** The usable pools plus one human-readable warning per discarded entry. */
    public record Result(List<HordePool> pools, List<String> warnings) {
    }

    /** {@code namespace:path}, the shape shared by mob ids and effect ids. */
    private static final Pattern NAMESPACED_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private PoolParser() {
    }

    /**
     * @param entityExists returns true when an id is a registered entity — injected so the
     *                     parser can be tested without a live registry
     */
    public static Result parse(List<RawPool> rawPools, Predicate<String> entityExists,
            Predicate<String> effectExists) {
        List<HordePool> pools = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Names are compared after trimming and case-sensitively, and the first entry with a name
        // wins.
        Set<String> names = new HashSet<>();

        for (int i = 0; i < rawPools.size(); i++) {
            RawPool raw = rawPools.get(i);
            if (raw.name() == null || raw.name().isBlank()) {
                // The position is 1-based, since unnamed pools have no other label in the warning.
                warnings.add("pool #" + (i + 1) + ": missing 'name', skipped");
                continue;
            }
            String name = raw.name().trim();
            String label = "pool '" + name + "'";
            if (!names.add(name)) {
                warnings.add(label + ": duplicated name, skipped");
                continue;
            }

            Integer weight = asPositiveInt(raw.weight());
            if (weight == null) {
                warnings.add(label + ": 'weight' must be an integer >= 1, skipped");
                continue;
            }
            // An absent count defaults to 1. A present but invalid count, or one above 500, skips
            // the whole pool.
            Integer baseMobCount = raw.baseMobCount() == null ? Integer.valueOf(HordePool.DEFAULT_BASE_MOB_COUNT) : asPositiveInt(raw.baseMobCount());
            if (baseMobCount == null || baseMobCount > HordePool.MAX_BASE_MOB_COUNT) {
                warnings.add(label + ": 'base_mob_count' must be an integer from 1 to 500, skipped");
                continue;
            }

            // Unlike weight and count, a bad flag never skips the pool. It falls back to the
            // default and warns.
            boolean enabled = flag(raw.enabled(), true, "enabled", label, warnings);
            boolean despawnAtDawn = flag(raw.despawnAtDawn(), false, "despawn_at_dawn", label, warnings);
            boolean neutralAggression = flag(raw.neutralAggression(), false,
                    "neutral_aggression", label, warnings);
            // Bad effects are dropped one by one. A pool whose effects are all invalid is still
            // kept.
            List<EffectSpec> victoryEffects = parseEffects(raw.victoryEffects(), "victory_effects", effectExists, label, warnings);
            List<EffectSpec> defeatEffects = parseEffects(raw.defeatEffects(), "defeat_effects", effectExists, label, warnings);

            List<HordePool.Entry> entries = new ArrayList<>();
            if (raw.mobs() != null) {
                for (Object value : raw.mobs()) {
                    // String.valueOf turns numbers and null entries into text, so odd values
                    // produce a warning instead of a ClassCastException.
                    HordePool.Entry entry = parseEntry(String.valueOf(value).trim(), entityExists, label, warnings);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            // A pool is only usable with at least one valid mob, because spawning picks from these
            // entries.
            if (entries.isEmpty()) {
                warnings.add(label + ": no valid mobs, skipped");
                continue;
            }

            // The display name is used as given. Only name is trimmed.
            String displayName = raw.displayName() == null || raw.displayName().isBlank()
                    ? name : raw.displayName();
            pools.add(new HordePool(name, displayName, weight, enabled, baseMobCount, despawnAtDawn,
                    neutralAggression, victoryEffects, defeatEffects, entries));
        }
        // The result lists are immutable copies, so later parses cannot change a returned result.
        return new Result(List.copyOf(pools), List.copyOf(warnings));
    }

    /**
     * A true/false flag field. Absent uses {@code defaultValue} silently; anything that is not a
     * boolean falls back to the default but warns.
     */
    private static boolean flag(Object value, boolean defaultValue, String key,
            String label, List<String> warnings) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value != null) {
            warnings.add(label + ": '" + key + "' must be true or false, using " + defaultValue);
        }
        return defaultValue;
    }

    /** Parses one {@code namespace:id=weight} entry, or returns null after warning. */
    private static HordePool.Entry parseEntry(String text, Predicate<String> entityExists,
            String label, List<String> warnings) {
        // Splitting at the last '=' means an '=' before it stays in the id and fails the pattern,
        // e.g. "a:b=c=3".
        int separator = text.lastIndexOf('=');
        if (separator < 0) {
            warnings.add(label + ": entry '" + text + "' must look like 'namespace:id=weight'");
            return null;
        }
        String id = text.substring(0, separator).trim();
        if (!NAMESPACED_ID.matcher(id).matches()) {
            warnings.add(label + ": '" + id + "' is not a valid entity id");
            return null;
        }
        Integer weight = asPositiveInt(text.substring(separator + 1).trim());
        if (weight == null) {
            warnings.add(label + ": weight of '" + id + "' must be an integer >= 1");
            return null;
        }
        // The registry check comes last, so only well-formed ids reach the predicate.
        if (!entityExists.test(id)) {
            warnings.add(label + ": unknown entity '" + id + "'");
            return null;
        }
        return new HordePool.Entry(id, weight);
    }

    /** All effect entries of one {@code *_effects} key, malformed ones warned and skipped. */
    private static List<EffectSpec> parseEffects(List<?> values, String key,
            Predicate<String> effectExists, String label, List<String> warnings) {
        List<EffectSpec> effects = new ArrayList<>();
        if (values == null) {
            return effects;
        }
        for (Object value : values) {
            EffectSpec effect = parseEffect(String.valueOf(value).trim(), effectExists,
                    label + " " + key, warnings);
            if (effect != null) {
                effects.add(effect);
            }
        }
        return effects;
    }

    /**
     * Parses one {@code namespace:id=ticks} or {@code namespace:id=ticks:level} entry, or returns
     * null after warning. {@code level} is the amplifier, 0 when omitted.
     */
    private static EffectSpec parseEffect(String text, Predicate<String> effectExists,
            String label, List<String> warnings) {
        // Splitting at the first '=': "minecraft:speed=200:1" gives id "minecraft:speed" and
        // numbers "200:1".
        int separator = text.indexOf('=');
        if (separator < 0) {
            warnings.add(label + ": '" + text + "' must look like 'namespace:id=ticks' or 'namespace:id=ticks:level'");
            return null;
        }
        String id = text.substring(0, separator).trim();
        if (!NAMESPACED_ID.matcher(id).matches()) {
            warnings.add(label + ": '" + id + "' is not a valid effect id");
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "=200:" fails on an empty level instead of
        // silently using 0.
        String[] numbers = text.substring(separator + 1).trim().split(":", -1);
        // More than one colon after '=' leaves ticks null and reuses the duration warning.
        Integer ticks = numbers.length <= 2 ? asPositiveInt(numbers[0]) : null;
        if (ticks == null || ticks > EffectSpec.MAX_DURATION_TICKS) {
            warnings.add(label + ": '" + text + "' needs a duration from 1 to 1000000 ticks and at most one level");
            return null;
        }
        // "=200" gives amplifier 0, and "=200:1" gives amplifier 1.
        Integer amplifier = numbers.length == 2 ? asNonNegativeInt(numbers[1]) : Integer.valueOf(0);
        if (amplifier == null || amplifier > EffectSpec.MAX_AMPLIFIER) {
            warnings.add(label + ": level of '" + id + "' must be an integer from 0 to 255");
            return null;
        }
        if (!effectExists.test(id)) {
            warnings.add(label + ": unknown effect '" + id + "'");
            return null;
        }
        return new EffectSpec(id, ticks, amplifier);
    }

    /** Parses an integer {@code >= 0}, or null on anything else. */
    private static Integer asNonNegativeInt(String text) {
        try {
            // Values outside the int range throw NumberFormatException and return null.
            int number = Integer.parseInt(text.trim());
            return number >= 0 ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value as a positive int, or null. Rejects fractional, non-finite, non-numeric, below 1,
     * and anything outside the int range.
     */
    static Integer asPositiveInt(Object value) {
        long number;
        if (value instanceof Number numeric) {
            if (numeric.doubleValue() != Math.rint(numeric.doubleValue())) {
                return null; // fractional (1.5) or non-finite (NaN/Infinity)
            }
            number = numeric.longValue();
        } else if (value instanceof String text) {
            try {
                // Strings must be whole integers, so "2.0" is rejected even though the number 2.0
                // passes. Parsing as long lets "3000000000" reach the range check.
                number = Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        // This also catches numbers that longValue clamps, e.g. 1e20 becomes Long.MAX_VALUE.
        if (number < 1 || number > Integer.MAX_VALUE) {
            return null;
        }
        return (int) number;
    }
}
