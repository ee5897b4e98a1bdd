/*
 * Feeds raw pool values, shaped like those read from the config file, to the pool parser. Fixed
 * lookups say which entity and effect ids exist, and each test checks the pools kept and the exact
 * warnings in order. Only minecraft:zombie and minecraft:skeleton are known entities and only
 * minecraft:haste a known effect, so any other id exercises the unknown-id warnings.
 */
package net.zenrora.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The pool rules behind the config file (job 2): one warning a problem, bad pools skipped. */
class PoolParserTest {

    private static PoolParser.Result parse(PoolParser.RawPool... pools) {
        return PoolParser.parse(List.of(pools), id -> id.equals("minecraft:zombie") || id.equals("minecraft:skeleton"),
                id -> id.equals("minecraft:haste"));
    }

    private static PoolParser.RawPool pool(String name, Object weight, Object baseMobCount, List<?> mobs) {
        // Only name, weight, base mob count and mobs are given; every other field is null, as if
        // absent from the file.
        return new PoolParser.RawPool(name, null, weight, null, baseMobCount, null, null, null, null, mobs);
    }

    private static final List<String> ZOMBIE = List.of("minecraft:zombie=1");

    @Test
    void namesWeightsAndCountsSkipBadPools() {
        // ' a ' is trimmed to 'a', so the later 'a' is the duplicate; 0 and 1.5 break the weight
        // rule; 501 is one past the limit while 500 passes; the string '2' is read as weight 2 and
        // a null count gives 1.
        PoolParser.Result result = parse(pool(null, 1, 5, ZOMBIE), pool(" a ", 1, 5, ZOMBIE), pool("a", 1, 5, ZOMBIE),
                pool("w0", 0, 5, ZOMBIE), pool("w1.5", 1.5, 5, ZOMBIE), pool("big", 1, 501, ZOMBIE),
                pool("text", 1, "x", ZOMBIE), pool("plain", "2", null, ZOMBIE), pool("max", 1, 500, ZOMBIE));
        // A pool without a name is named by its position, counted from 1.
        assertEquals(List.of("pool #1: missing 'name', skipped",
                "pool 'a': duplicated name, skipped",
                "pool 'w0': 'weight' must be an integer >= 1, skipped",
                "pool 'w1.5': 'weight' must be an integer >= 1, skipped",
                "pool 'big': 'base_mob_count' must be an integer from 1 to 500, skipped",
                "pool 'text': 'base_mob_count' must be an integer from 1 to 500, skipped"), result.warnings());
        assertEquals(List.of("a", "plain", "max"), result.pools().stream().map(HordePool::name).toList());
        HordePool plain = result.pools().get(1);
        // With no display name, the name is shown.
        assertEquals(List.of(2, 1, "plain"), List.of(plain.weight(), plain.baseMobCount(), plain.displayName()));
    }

    @Test
    void badFlagsFallBackWithAWarning() {
        // enabled as the string 'yes' and despawn_at_dawn as the number 1 each fall back with a
        // warning; neutral_aggression given as a real false needs none.
        PoolParser.Result result = parse(new PoolParser.RawPool("p", "P", 1, "yes", 1, 1, false, null, null, ZOMBIE));
        HordePool pool = result.pools().get(0);
        assertEquals(List.of(true, false, false), List.of(pool.enabled(), pool.despawnAtDawn(), pool.neutralAggression()));
        assertEquals(List.of("pool 'p': 'enabled' must be true or false, using true",
                "pool 'p': 'despawn_at_dawn' must be true or false, using false"), result.warnings());
    }

    @Test
    void effectEntries() {
        // Only the first two entries are kept, the second trimmed of its spaces with ':2' as its
        // level; each of the other eight gives one warning, in order.
        PoolParser.Result result = parse(new PoolParser.RawPool("p", null, 1, null, 1, null, null,
                List.of("minecraft:haste=100", " minecraft:haste=200:2 ", "minecraft:haste", "Haste=1", "minecraft:haste=0",
                        "minecraft:haste=1000001", "minecraft:haste=1:2:3", "minecraft:haste=1:256", "minecraft:haste=1:",
                        "minecraft:speed=10"),
                null, ZOMBIE));
        assertEquals(List.of(new EffectSpec("minecraft:haste", 100, 0), new EffectSpec("minecraft:haste", 200, 2)),
                result.pools().get(0).victoryEffects());
        String label = "pool 'p' victory_effects: ";
        // An entry with no '=ticks' fails the shape rule before its id is checked, 'Haste' fails
        // on the id's form before any lookup, and the empty level after a trailing ':' is reported
        // like 256.
        assertEquals(List.of(label + "'minecraft:haste' must look like 'namespace:id=ticks' or 'namespace:id=ticks:level'",
                label + "'Haste' is not a valid effect id",
                label + "'minecraft:haste=0' needs a duration from 1 to 1000000 ticks and at most one level",
                label + "'minecraft:haste=1000001' needs a duration from 1 to 1000000 ticks and at most one level",
                label + "'minecraft:haste=1:2:3' needs a duration from 1 to 1000000 ticks and at most one level",
                label + "level of 'minecraft:haste' must be an integer from 0 to 255",
                label + "level of 'minecraft:haste' must be an integer from 0 to 255",
                label + "unknown effect 'minecraft:speed'"), result.warnings());
    }

    @Test
    void mobEntriesAndAPoolWithoutValidMobs() {
        // 'a:b=c=2' is split at its last '=', so 'a:b=c' is taken as the id and rejected.
        PoolParser.Result result = parse(pool("p", 1, 1, List.of("minecraft:zombie=3", "minecraft:skeleton", "Zombie=3",
                "minecraft:zombie=0", "minecraft:zombie=x", "minecraft:creeper=1", "a:b=c=2")),
                pool("none", 1, 1, List.of("minecraft:creeper=1")), pool("missing", 1, 1, null));
        assertEquals(List.of(new HordePool.Entry("minecraft:zombie", 3)), result.pools().get(0).mobs());
        // Zero and 'x' give the same weight warning, while the creeper is a well-formed id the
        // lookup does not know.
        assertEquals(List.of("pool 'p': entry 'minecraft:skeleton' must look like 'namespace:id=weight'",
                "pool 'p': 'Zombie' is not a valid entity id",
                "pool 'p': weight of 'minecraft:zombie' must be an integer >= 1",
                "pool 'p': weight of 'minecraft:zombie' must be an integer >= 1",
                "pool 'p': unknown entity 'minecraft:creeper'",
                "pool 'p': 'a:b=c' is not a valid entity id",
                "pool 'none': unknown entity 'minecraft:creeper'",
                "pool 'none': no valid mobs, skipped",
                "pool 'missing': no valid mobs, skipped"), result.warnings());
        // Of three pools only 'p' remains: 'none' loses its one mob to the lookup, and 'missing'
        // has no mobs list at all.
        assertEquals(1, result.pools().size());
    }
}
