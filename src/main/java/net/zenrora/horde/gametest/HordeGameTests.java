/*
 * Registers and runs in-game tests for a night-time horde feature. A static table pairs each
 * scenario name with a tick limit and a test function, and a registry event turns every entry into
 * a function game test with its own environment on a shared empty structure. All scenarios but the
 * config-file check build a Fixture, which pins the horde settings, cancels leftover hordes, parks
 * the clock at midnight and places a fake survival player. The scenario then drives the manager
 * through clock changes, kills, posted events or save and load cycles and asserts the outcome.
 * Every fixture scenario ends with the fixture's cleanup, which discards loaded members, cancels
 * hordes, removes the player and clears the settings override.
 */
package net.zenrora.horde.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.zenrora.horde.EffectSpec;
import net.zenrora.horde.Horde;
import net.zenrora.horde.HordeAggressionGoal;
import net.zenrora.horde.HordeConfig;
import net.zenrora.horde.HordeManager;
import net.zenrora.horde.HordePool;
import net.zenrora.horde.HordeSettings;
import net.zenrora.horde.NightSchedule;
import net.zenrora.horde.SeekPlayerGoal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-game tests for the horde mechanic, registered as function game tests. The test
 * players are fake (see {@link Fixture}).
 */
public final class HordeGameTests {
    /**
     * Namespace for every test id, test function key and environment id built by id(). The same
     * string also appears as the expected saved-data file name in the migration test.
     */
    private static final String MODID = "custom_raids";

    /** Small, fast test horde. */
    private static final int MOBS = 3;
    /**
     * Passed to HordeSettings in the Fixture and also used by startFilledHorde as the clock
     * advance past the spawn start, so the two stay in step.
     */
    private static final int WINDOW = 40;

    /**
     * Holds one supplier per scenario, keyed by scenario name under MODID. It must be attached to
     * the mod bus through register() before the registry fires, or the function keys built in
     * onRegisterGameTests would point at nothing.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, MODID);
    /**
     * Scenario name to tick limit, kept in insertion order so the tests are registered in the
     * order of the static block. A repeated name would replace the earlier limit here.
     */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    /**
     * Victory rewards for effectsPool: haste at amplifier 1 for 1000 ticks and speed at amplifier
     * 0 for 600 ticks. The victory test checks haste by amplifier and a lower bound on its
     * duration.
     */
    private static final List<EffectSpec> VICTORY_EFFECTS = List.of(
            new EffectSpec("minecraft:haste", 1000, 1), new EffectSpec("minecraft:speed", 600, 0));
    /**
     * Defeat penalty for effectsPool, slowness at amplifier 0 for 2000 ticks, which the dawn test
     * checks with a duration above 1900.
     */
    private static final List<EffectSpec> DEFEAT_EFFECTS = List.of(new EffectSpec("minecraft:slowness", 2000, 0));

    static {
        // The numbers are the per-test tick limits. The longer limits go to scenarios that wait
        // for spawning and a status change, and the longest to the staggered dawn despawn.
        test("spawns_tagged_members_and_shows_bar", 600, HordeGameTests::spawnsTaggedMembersAndShowsBar);
        test("killing_every_member_is_a_victory", 600, HordeGameTests::killingEveryMemberIsAVictory);
        test("dawn_releases_survivors", 600, HordeGameTests::dawnReleasesSurvivors);
        test("saved_data_round_trips", 600, HordeGameTests::savedDataRoundTrips);
        test("sleep_is_blocked_only_inside_the_zone", 200, HordeGameTests::sleepIsBlockedOnlyInsideTheZone);
        test("night_evaluation_starts_due_horde", 200, HordeGameTests::nightEvaluationStartsDueHorde);
        test("config_file_is_parsed", 20, HordeGameTests::configFileIsParsed);
        test("time_set_back_still_triggers_next_horde", 200, HordeGameTests::timeSetBackStillTriggersNextHorde);
        test("time_set_back_keeps_active_horde_on_schedule", 200, HordeGameTests::timeSetBackKeepsActiveHordeOnSchedule);
        test("despawn_pool_survivors_vanish_one_by_one", 1000, HordeGameTests::despawnPoolSurvivorsVanishOneByOne);
        test("unloaded_despawn_survivor_is_removed_on_load", 100,
                HordeGameTests::unloadedDespawnSurvivorIsRemovedOnLoad);
        test("aggressive_pool_endermen_attack_unprovoked", 400, HordeGameTests::aggressivePoolEndermenAttackUnprovoked);
        test("calm_pool_endermen_stay_neutral", 400, HordeGameTests::calmPoolEndermenStayNeutral);
        test("disabled_pools_are_not_drawn", 200, HordeGameTests::disabledPoolsAreNotDrawn);
        test("victory_gives_victory_effects_in_the_zone", 600, HordeGameTests::victoryGivesVictoryEffectsInTheZone);
        test("dawn_gives_defeat_effects", 600, HordeGameTests::dawnGivesDefeatEffects);
        test("dead_player_gets_effects_on_respawn", 100, HordeGameTests::deadPlayerGetsEffectsOnRespawn);
        test("legacy_tagged_mob_rejoins_its_raid", 100, HordeGameTests::legacyTaggedMobRejoinsItsRaid);
        test("legacy_saved_data_is_carried_over", 200, HordeGameTests::legacySavedDataIsCarriedOver);
    }

    /**
     * Writes the same name into both tables, so the function key built later from id(name) finds
     * this supplier in the test-function registry.
     */
    private static void test(String name, int maxTicks, Consumer<GameTestHelper> function) {
        FUNCTIONS.register(name, () -> function);
        TESTS.put(name, maxTicks);
    }

    private HordeGameTests() {}

    /** Wires the tests into the game-test registry. */
    public static void register(IEventBus modEventBus) {
        // Attaches the deferred register so its suppliers are added when the test-function
        // registry is built. The listener then reads TESTS, which the static block has already
        // filled.
        FUNCTIONS.register(modEventBus);
        modEventBus.addListener(HordeGameTests::onRegisterGameTests);
    }

    private static void onRegisterGameTests(RegisterGameTestsEvent event) {
        // All tests share this one structure id, and the scenarios place everything relative to
        // its origin.
        Identifier structure = id("empty");
        TESTS.forEach((name, maxTicks) -> {
            // Each test gets its own environment id of the form "env_<name>", so no two tests
            // share one.
            Holder<TestEnvironmentDefinition> environment = event.registerEnvironment(id("env_" + name));
            ResourceKey<Consumer<GameTestHelper>> function =
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name));
            // The function key built from the same id as the FUNCTIONS entry ties the test
            // instance to its supplier, and maxTicks comes from the TESTS entry.
            event.registerTest(id(name), new FunctionGameTestInstance(
                    function,
                    new TestData(environment, structure, maxTicks, 0, true)));
        });
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

    // ---- scenarios (run inside an empty test structure) ----

    private static void spawnsTaggedMembersAndShowsBar(GameTestHelper helper) {
        // Two waits are used because the spawned count can reach MOBS before the members are
        // loaded and carry their tag and seek goal. The second wait keeps retrying its checks
        // until they hold or the tick limit runs out.
        Fixture f = new Fixture(helper);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenWaitUntil(() -> {
                    helper.assertTrue(horde.remaining() == MOBS, "remaining should be " + MOBS);
                    for (Mob mob : f.members(horde)) {
                        // A missing tag reads as -1. That value never equals a horde id the
                        // manager hands out, so an untagged mob fails this check.
                        helper.assertTrue(mob.getPersistentData().getIntOr(Horde.HORDE_ID_TAG, -1) == horde.id(),
                                "mob is tagged");
                        helper.assertTrue(mob.goalSelector.getAvailableGoals().stream()
                                        .anyMatch(g -> g.getGoal() instanceof SeekPlayerGoal),
                                "mob has the seek goal");
                    }
                    helper.assertTrue(horde.viewers().contains(f.player), "player sees the bar");
                    helper.assertTrue(horde.barName().getString().contains("Test Horde"),
                            "bar title: " + horde.barName().getString());
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void killingEveryMemberIsAVictory(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> f.members(horde).forEach(mob -> mob.kill(f.level)))
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.status() == Horde.Status.VICTORY, "status " + horde.status()))
                .thenExecute(() -> helper.assertTrue(horde.barProgress() == 0.0f, "victory bar is empty"))
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void dawnReleasesSurvivors(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        Horde horde = f.startFilledHorde();
        // Filled before the clock reaches dawn, because the assertions below show that members are
        // released then. Without this snapshot the survivors could no longer be found through the
        // horde.
        List<Mob> survivors = new ArrayList<>();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> {
                    survivors.addAll(f.members(horde));
                    // Jumps straight to the horde's end time so the manager's next tick treats the
                    // night as over.
                    f.level.setDayTime(horde.endTime());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.status() == Horde.Status.SURVIVED, "status " + horde.status()))
                .thenExecute(() -> {
                    helper.assertTrue(f.manager.activeHorde(horde.id()) == null, "horde no longer active");
                    for (Mob mob : survivors) {
                        helper.assertFalse(mob.getPersistentData().contains(Horde.HORDE_ID_TAG), "survivor released");
                        // A released mob may keep its SeekPlayerGoal, so the check is that any
                        // such goal refuses to start rather than that it is gone.
                        mob.goalSelector.getAvailableGoals().stream()
                                .filter(g -> g.getGoal() instanceof SeekPlayerGoal)
                                .forEach(g -> helper.assertFalse(g.getGoal().canUse(), "seek goal is inert after release"));
                    }
                    // Discarded here because cleanup only discards the loaded members of hordes
                    // the manager still lists, and these survivors have already been released.
                    survivors.forEach(Entity::discard);
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void savedDataRoundTrips(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> {
                    // Serialises the live manager and loads it into a separate instance, so each
                    // comparison below reads from data that came through the tag rather than from
                    // the same object.
                    CompoundTag tag = f.manager.save();
                    HordeManager copy = HordeManager.load(tag);
                    // orElseThrow makes the test fail outright if the saved horde is missing from
                    // the loaded copy.
                    Horde loaded = copy.hordes().stream()
                            .filter(h -> h.id() == horde.id()).findFirst().orElseThrow();
                    helper.assertTrue(copy.nextHordeNight() == f.manager.nextHordeNight(), "next horde night");
                    helper.assertTrue(copy.lastEvaluatedNight() == f.manager.lastEvaluatedNight(),
                            "last evaluated night");
                    helper.assertTrue(loaded.total() == horde.total()
                            && loaded.spawned() == horde.spawned(), "counts");
                    helper.assertTrue(loaded.members().equals(horde.members()), "members");
                    helper.assertTrue(loaded.center().equals(horde.center()), "center");
                    helper.assertTrue(loaded.spawnStartTime() == horde.spawnStartTime()
                            && loaded.endTime() == horde.endTime(), "times");
                    helper.assertTrue(loaded.displayName().equals(horde.displayName())
                            && loaded.poolName().equals(horde.poolName()), "names");
                    helper.assertTrue(loaded.status() == horde.status(), "status");
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void sleepIsBlockedOnlyInsideTheZone(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        // Runs synchronously without a sequence, because the event handlers answer on the spot.
        // The horde only needs to exist, not to be filled.
        f.manager.startCommandHorde(f.level, f.player);

        // Posting returns the same event after all listeners ran, so its problem field holds
        // whatever a horde listener set.
        CanPlayerSleepEvent inside = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(f.player, f.player.blockPosition(), null));
        helper.assertTrue(inside.getProblem() != null
                        && Horde.noSleepMessage().equals(inside.getProblem().message()),
                "sleep blocked inside the zone with the horde message");

        long now = f.level.getDayTime();
        SleepFinishedTimeEvent skip =
                NeoForge.EVENT_BUS.post(new SleepFinishedTimeEvent(f.level, now + 10_000L, now));
        helper.assertTrue(skip.getNewTime() == now, "night skip prevented while a horde is active");

        // Moving 300 blocks east puts the player outside the horde zone, which is the case the
        // next assertion expects to allow sleep.
        f.player.teleportTo(f.player.getX() + 300.0, f.player.getY(), f.player.getZ());
        CanPlayerSleepEvent outside = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(f.player, f.player.blockPosition(), null));
        helper.assertTrue(outside.getProblem() == null, "sleep allowed outside the zone");

        f.cleanup();
        helper.succeed();
    }

    private static void nightEvaluationStartsDueHorde(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        // Night N-1 already evaluated, night N due; moving the clock into night N just
        // before its spawn window must start exactly one horde with night N's times.
        long due = NightSchedule.night(f.level.getDayTime()) + 1;
        // The first argument becomes nextHordeNight and the second lastEvaluatedNight, as the
        // asserts in this file read them back. With the current night 4, for example, the schedule
        // is (5, 4), and after the start nextHordeNight must be 6.
        f.manager.setSchedule(due, due - 1);
        // The evaluation tick lies inside night due but before its spawn start.
        f.level.setDayTime(NightSchedule.absoluteTime(due, NightSchedule.EVALUATION_TICK));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(f.manager.hordes().size() == 1,
                        "one horde, got " + f.manager.hordes().size()))
                .thenExecute(() -> {
                    Horde horde = f.manager.hordes().iterator().next();
                    helper.assertTrue(horde.night() == due, "night");
                    // The horde's times are the default first-spawn and dawn ticks placed on night
                    // due, so the test also shows the horde's night comes from the clock and not
                    // from the spawn start.
                    helper.assertTrue(horde.spawnStartTime() == NightSchedule.absoluteTime(due, HordeSettings.DEFAULT_FIRST_SPAWN_TICK),
                            "spawn start");
                    helper.assertTrue(horde.endTime() == NightSchedule.absoluteTime(due, HordeSettings.DEFAULT_DAWN_TICK), "end");
                    // The Fixture has placed one player, so a pool size of MOBS is the expected
                    // total.
                    helper.assertTrue(horde.total() == MOBS, "size for one player");
                    helper.assertTrue(f.manager.nextHordeNight() == due + 1, "next horde night");
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void configFileIsParsed(GameTestHelper helper) {
        // Clearing the override makes HordeConfig fall back to the file. This test builds no
        // Fixture, so nothing else needs undoing, and the override is left cleared just as cleanup
        // leaves it.
        HordeConfig.overrideForTests(null);
        HordeSettings settings = HordeConfig.settings();
        // With the override cleared, the settings come from the config file.
        helper.assertTrue(settings.seekIntervalTicks() == 200 && settings.seekDurationTicks() == 60,
                "seek seconds converted to ticks");
        // These values must match the default config file. Editing that file's pool or seek
        // settings will fail these assertions.
        helper.assertTrue(settings.pools().size() == 1, "default pool parsed, got " + settings.pools().size());
        HordePool pool = settings.pools().get(0);
        helper.assertTrue(pool.name().equals("zombies") && pool.displayName().equals("Zombie Raid")
                        && pool.weight() == 1, "pool fields");
        helper.assertTrue(pool.enabled() && pool.baseMobCount() == 20 && !pool.despawnAtDawn()
                        && !pool.neutralAggression(),
                "pool enabled, base_mob_count, despawn_at_dawn and neutral_aggression");
        helper.assertTrue(pool.mobs().equals(List.of(
                        new HordePool.Entry("minecraft:zombie", 95),
                        new HordePool.Entry("minecraft:zombie_villager", 5))),
                "pool mobs");
        helper.succeed();
    }

    private static void timeSetBackStillTriggersNextHorde(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        // The horde night lies a few nights ahead; the night before it is already evaluated.
        long far = NightSchedule.night(f.level.getDayTime()) + 5;
        // The horde night lies five nights ahead and the night before it counts as evaluated, so
        // only the jump to night far's evaluation tick starts the first horde.
        f.manager.setSchedule(far, far - 1);
        f.level.setDayTime(NightSchedule.absoluteTime(far, NightSchedule.EVALUATION_TICK));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        f.manager.hordes().size() == 1, "first horde started"))
                // Someone sets the clock back onto night 0; the due horde is postponed to it.
                .thenExecute(() -> f.level.setDayTime(NightSchedule.absoluteTime(far + 1, 1_000)))
                .thenExecuteAfter(2, () -> f.level.setDayTime(12_100))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(f.manager.nextHordeNight() == 0,
                            "next horde moved to night 0, got " + f.manager.nextHordeNight());
                    // The raw tick is used as an absolute time, and the wait below expects it to
                    // fall in night 0, where the postponed horde must now start.
                    f.level.setDayTime(NightSchedule.EVALUATION_TICK);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        f.manager.hordes().stream().anyMatch(h -> h.isActive() && h.night() == 0),
                        "second horde started on night 0"))
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void timeSetBackKeepsActiveHordeOnSchedule(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        long far = NightSchedule.night(f.level.getDayTime()) + 5;
        f.manager.setSchedule(far, far - 1);
        f.level.setDayTime(NightSchedule.absoluteTime(far, NightSchedule.EVALUATION_TICK));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        f.manager.hordes().size() == 1, "horde started"))
                // The clock is set back to night 0's midnight while the horde runs.
                .thenExecute(() -> f.level.setDayTime(18_000))
                .thenExecuteAfter(2, () -> {
                    Horde horde = f.manager.hordes().iterator().next();
                    helper.assertTrue(horde.isActive(), "horde still active after time went back");
                    // The end and spawn-start times are compared with the bare default ticks,
                    // which is what night 0's absolute times must equal for this to hold.
                    helper.assertTrue(horde.night() == 0 && horde.endTime() == HordeSettings.DEFAULT_DAWN_TICK
                                    && horde.spawnStartTime() == HordeSettings.DEFAULT_FIRST_SPAWN_TICK,
                            "horde times follow the day counter");
                    helper.assertTrue(f.manager.lastEvaluatedNight() == 0
                                    && f.manager.nextHordeNight() == 1,
                            "calendar follows the day counter");
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void despawnPoolSurvivorsVanishOneByOne(GameTestHelper helper) {
        // The true flag builds a zombie test pool whose members are marked to despawn at dawn.
        Fixture f = new Fixture(helper, true);
        Horde horde = f.startFilledHorde();
        List<Mob> survivors = new ArrayList<>();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> {
                    for (Mob mob : f.members(horde)) {
                        helper.assertTrue(mob.getPersistentData()
                                        .getBooleanOr(Horde.DESPAWN_AT_DAWN_TAG, false),
                                "despawn pool mobs are flagged");
                    }
                    survivors.addAll(f.members(horde));
                    // Survivors are snapshotted before dawn, for the same reason as in
                    // dawnReleasesSurvivors.
                    f.level.setDayTime(horde.endTime());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.status() == Horde.Status.SURVIVED, "status " + horde.status()))
                // At dawn the survivors must not all vanish at once.
                .thenExecute(() -> {
                    // Checked right after the status turns SURVIVED. If every survivor were
                    // already removed at that point, removal would have happened all at once.
                    long gone = survivors.stream().filter(Entity::isRemoved).count();
                    helper.assertTrue(gone < MOBS,
                            "survivors must not vanish all at once, gone " + gone);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        survivors.stream().allMatch(Entity::isRemoved), "all survivors vanished"))
                .thenExecute(() -> helper.assertTrue(horde.status() == Horde.Status.SURVIVED,
                        "vanished before the end message went away"))
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void legacyTaggedMobRejoinsItsRaid(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        // requireNonNull turns a refused start into an immediate failure naming "horde".
        Horde horde = Objects.requireNonNull(
                f.manager.startCommandHorde(f.level, f.player), "horde");
        BlockPos pos = helper.absolutePos(BlockPos.ZERO).above(2);

        // A mob still carrying the pre-rename tags, added to a live raid but not yet a member:
        // the join migration must translate it into the raid instead of releasing it.
        Mob mob = Objects.requireNonNull(EntityType.ZOMBIE.create(f.level, EntitySpawnReason.EVENT));
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // Only the legacy keys are written, so any current-key values seen after the join must
        // have been produced by the migration.
        mob.getPersistentData().putInt(Horde.LEGACY_HORDE_ID_TAG, horde.id());
        mob.getPersistentData().putBoolean(Horde.LEGACY_DESPAWN_AT_DAWN_TAG, true);
        // The assertions run right after this call with no tick in between, so the migration has
        // to happen while the entity joins the level.
        f.level.addFreshEntity(mob);

        CompoundTag data = mob.getPersistentData();
        helper.assertTrue(data.getIntOr(Horde.HORDE_ID_TAG, -1) == horde.id(),
                "raid id carried over to the current tag");
        helper.assertTrue(data.getBooleanOr(Horde.DESPAWN_AT_DAWN_TAG, false), "despawn flag carried over");
        helper.assertFalse(data.contains(Horde.LEGACY_HORDE_ID_TAG)
                        || data.contains(Horde.LEGACY_DESPAWN_AT_DAWN_TAG), "old tags removed");
        // The mob was never added to the members by the test, so this passes only if the migration
        // also records its UUID in the horde.
        helper.assertTrue(horde.members().contains(mob.getUUID()), "still a member of its raid");

        mob.discard();
        f.cleanup();
        helper.succeed();
    }

    private static void legacySavedDataIsCarriedOver(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        Horde horde = Objects.requireNonNull(
                f.manager.startCommandHorde(f.level, f.player), "horde");
        try {
            // A fresh temporary folder keeps the migration away from the world's own saved data.
            Path folder = Files.createTempDirectory("custom_raids_migration");

            // Write the pre-rename calendar under its legacy name.
            DimensionDataStorage old = new DimensionDataStorage(folder, f.level.getServer().getFixerUpper(), f.level.registryAccess());
            // A save and load copy is stored rather than the live manager, so the legacy storage
            // never holds the object the running level uses.
            old.set(HordeManager.LEGACY_TYPE, HordeManager.load(f.manager.save()));
            // Writes the storage to disk and waits for it, so the file check that follows sees the
            // finished write.
            old.saveAndJoin();
            helper.assertTrue(Files.exists(folder.resolve("vanilla_hordes_hordes.dat")),
                    "old file written");

            // A fresh storage under the new id finds nothing and carries the legacy data over.
            DimensionDataStorage reopened = new DimensionDataStorage(folder, f.level.getServer().getFixerUpper(), f.level.registryAccess());
            // This storage reads the same folder under the new id and finds nothing there, so
            // getOrMigrate has to fall back to the legacy entry for the calendar and the raid to
            // come through.
            HordeManager migrated = HordeManager.getOrMigrate(reopened);
            helper.assertTrue(migrated.nextHordeNight() == f.manager.nextHordeNight(), "calendar carried over");
            Horde loaded = migrated.hordes().stream()
                    .filter(h -> h.id() == horde.id()).findFirst().orElse(null);
            helper.assertTrue(loaded != null && loaded.total() == horde.total()
                    && loaded.center().equals(horde.center()), "active raid carried over");

            // The next save lands under the new name.
            reopened.saveAndJoin();
            helper.assertTrue(Files.exists(folder.resolve("custom_raids.dat")),
                    "saved under the new name");
            // A third storage opened on the same folder must read the calendar back through
            // getOrMigrate, now from the new file.
            helper.assertTrue(HordeManager.getOrMigrate(new DimensionDataStorage(folder,
                            f.level.getServer().getFixerUpper(), f.level.registryAccess())).nextHordeNight()
                    == f.manager.nextHordeNight(), "read back from the new file");
            // The temporary folder and its save files are removed once the checks are done.
            try (var files = Files.walk(folder)) {
                // Reverse path order visits the files inside the folder before the folder itself,
                // so each delete finds its directory already empty of children.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked so that a file-system error fails the test instead of being lost.
            throw new IllegalStateException(e);
        }
        f.cleanup();
        helper.succeed();
    }

    private static void unloadedDespawnSurvivorIsRemovedOnLoad(GameTestHelper helper) {
        Fixture f = new Fixture(helper);
        // Both mobs go two blocks above the structure origin, inside the test area.
        BlockPos pos = helper.absolutePos(BlockPos.ZERO).above(2);

        // A despawn-at-dawn survivor whose horde ended while its chunk was unloaded.
        Mob flagged = Objects.requireNonNull(EntityType.ZOMBIE.create(f.level, EntitySpawnReason.EVENT));
        flagged.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // The fixture has cancelled all hordes, so this id belongs to no live horde. That is how a
        // mob whose horde ended while its chunk was unloaded looks when it joins.
        flagged.getPersistentData().putInt(Horde.HORDE_ID_TAG, 987_654);
        flagged.getPersistentData().putBoolean(Horde.DESPAWN_AT_DAWN_TAG, true);
        f.level.addFreshEntity(flagged);
        // A null lookup right after addFreshEntity shows the join itself refused or removed the
        // flagged mob.
        helper.assertTrue(f.level.getEntity(flagged.getUUID()) == null,
                "survivor of an ended despawn horde must not come back");

        // The same without the despawn flag: a normal horde's survivor stays.
        Mob plain = Objects.requireNonNull(EntityType.ZOMBIE.create(f.level, EntitySpawnReason.EVENT));
        plain.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        plain.getPersistentData().putInt(Horde.HORDE_ID_TAG, 987_654);
        f.level.addFreshEntity(plain);
        helper.assertTrue(f.level.getEntity(plain.getUUID()) == plain, "survivor of an ended normal horde stays");
        // Without the despawn flag the mob is kept but its horde tag is stripped, so it joins as
        // an ordinary mob.
        helper.assertFalse(plain.getPersistentData().contains(Horde.HORDE_ID_TAG), "and becomes a normal mob");

        // Only the plain zombie needs discarding here, because the flagged one never entered the
        // level.
        plain.discard();
        f.cleanup();
        helper.succeed();
    }

    private static void aggressivePoolEndermenAttackUnprovoked(GameTestHelper helper) {
        // The false flag lets the mobs actually engage the player, and the pool's aggression flag
        // is the only thing that makes the endermen hostile.
        Fixture f = new Fixture(helper, List.of(Fixture.testPool("minecraft:enderman", false, true)), false);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                // An enderman of an aggressive pool must target the player and get angry
                // at it without being provoked.
                .thenWaitUntil(() -> helper.assertTrue(
                        f.members(horde).stream().anyMatch(m -> m.getTarget() == f.player
                                && ((NeutralMob) m).isAngryAt(f.player, f.level)),
                        "an enderman got angry at the player without being provoked; "
                                + f.members(horde).stream().map(m -> "[target=" + m.getTarget()
                                + " aggrGoal=" + m.targetSelector.getAvailableGoals().stream()
                                .anyMatch(g -> g.getGoal() instanceof HordeAggressionGoal)
                                + " running=" + m.targetSelector.getAvailableGoals().stream()
                                .filter(g -> g.isRunning()).map(g -> g.getGoal().getClass().getSimpleName() + "@"
                                        + g.getPriority()).toList()
                                + " los=" + m.getSensing().hasLineOfSight(f.player)
                                + " canAttack=" + m.canAttack(f.player)
                                + " dist=" + (int) m.distanceTo(f.player)
                                + " playerAlive=" + f.player.isAlive()
                                + ']').toList()))
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void calmPoolEndermenStayNeutral(GameTestHelper helper) {
        Fixture f = new Fixture(helper, List.of(Fixture.testPool("minecraft:enderman", false, false)), false);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecuteFor(100, () -> {
                    for (Mob mob : f.members(horde)) {
                        helper.assertFalse(mob.getTarget() == f.player,
                                "an enderman of a calm pool attacked unprovoked");
                    }
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void disabledPoolsAreNotDrawn(GameTestHelper helper) {
        // The fourth argument is the enabled flag, so this pool is off despite its large weight.
        // It is the only pool, so nothing can be drawn.
        HordePool disabled = new HordePool("off", "Off Horde", 1000, false, MOBS, false, false, List.of(), List.of(),
                List.of(new HordePool.Entry("minecraft:zombie", 1)));
        Fixture f = new Fixture(helper, List.of(disabled), true);
        long due = NightSchedule.night(f.level.getDayTime()) + 1;
        f.manager.setSchedule(due, due - 1);
        f.level.setDayTime(NightSchedule.absoluteTime(due, NightSchedule.EVALUATION_TICK));
        helper.startSequence()
                .thenExecuteAfter(5, () -> {
                    helper.assertTrue(f.manager.hordes().isEmpty(), "no horde when every pool is disabled");
                    // The night counts as evaluated, but the horde stays due.
                    helper.assertTrue(f.manager.lastEvaluatedNight() == due
                                    && f.manager.nextHordeNight() == due,
                            "the horde is postponed, not lost");
                    // A null return is how startCommandHorde reports that it started nothing.
                    helper.assertTrue(f.manager.startCommandHorde(f.level, f.player) == null,
                            "/hordes start refuses too");
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void victoryGivesVictoryEffectsInTheZone(GameTestHelper helper) {
        Fixture f = new Fixture(helper, List.of(effectsPool()), true);
        // A second player far outside the horde's zone must come away empty-handed.
        ServerPlayer faraway = f.extraPlayer(300);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> f.members(horde).forEach(mob -> mob.kill(f.level)))
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.status() == Horde.Status.VICTORY, "status " + horde.status()))
                .thenExecute(() -> {
                    MobEffectInstance haste = f.player.getEffect(MobEffects.HASTE);
                    // Amplifier 1 is the second level. Checking a duration above 900 rather than
                    // exactly 1000 leaves room for the ticks that pass between the victory and
                    // this check.
                    helper.assertTrue(haste != null && haste.getAmplifier() == 1
                                    && haste.getDuration() > 900,
                            "haste II for ~1000 ticks: " + haste);
                    // Both victory effects are given.
                    helper.assertTrue(f.player.hasEffect(MobEffects.SPEED), "speed too: more than one effect per result");
                    helper.assertFalse(f.player.hasEffect(MobEffects.SLOWNESS), "no defeat effect on a victory");
                    helper.assertTrue(faraway.getActiveEffects().isEmpty(),
                            "players outside the zone get nothing");
                })
                .thenExecute(() -> f.level.getServer().getPlayerList().remove(faraway))
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void dawnGivesDefeatEffects(GameTestHelper helper) {
        Fixture f = new Fixture(helper, List.of(effectsPool()), true);
        Horde horde = f.startFilledHorde();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.spawned() == MOBS, "spawned " + horde.spawned() + "/" + MOBS))
                .thenExecute(() -> f.level.setDayTime(horde.endTime()))
                .thenWaitUntil(() -> helper.assertTrue(
                        horde.status() == Horde.Status.SURVIVED, "status " + horde.status()))
                .thenExecute(() -> {
                    MobEffectInstance slowness = f.player.getEffect(MobEffects.SLOWNESS);
                    // Amplifier 0 is the first level, and the lower bound of 1900 leaves room for
                    // elapsed ticks, as in the victory test.
                    helper.assertTrue(slowness != null && slowness.getAmplifier() == 0
                                    && slowness.getDuration() > 1900,
                            "slowness I for ~2000 ticks: " + slowness);
                    helper.assertFalse(f.player.hasEffect(MobEffects.HASTE), "no victory effect on a defeat");
                })
                .thenExecute(f::cleanup)
                .thenSucceed();
    }

    private static void deadPlayerGetsEffectsOnRespawn(GameTestHelper helper) {
        Fixture f = new Fixture(helper, List.of(effectsPool()), true);
        Horde horde = Objects.requireNonNull(f.manager.startCommandHorde(f.level, f.player), "horde");
        // Died inside the zone: nothing can be given now.
        f.player.setHealth(0);
        // The true argument asks for the victory result, which is why haste and speed are the
        // effects expected later.
        f.manager.giveResultEffects(f.level, horde, true, HordeConfig.settings());
        helper.assertFalse(f.player.hasEffect(MobEffects.HASTE), "nothing while dead");
        helper.assertTrue(f.manager.hasPendingEffects(f.player.getUUID()), "effects kept for the respawn");
        // The pending effects survive a save and load.
        HordeManager reloaded = HordeManager.load(f.manager.save());
        helper.assertTrue(reloaded.hasPendingEffects(f.player.getUUID()), "pending effects survive a restart");
        // Respawning gives them once, then they are gone.
        f.player.setHealth(20);
        // Health is restored first so the player counts as alive when the respawn listener applies
        // the pending effects.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(f.player, false));
        helper.assertTrue(f.player.hasEffect(MobEffects.HASTE) && f.player.hasEffect(MobEffects.SPEED),
                "effects given on respawn");
        // Checked on the original manager, which must have cleared the pending entry once it
        // applied the effects.
        helper.assertFalse(f.manager.hasPendingEffects(f.player.getUUID()), "and given only once");
        f.cleanup();
        helper.succeed();
    }

    private static HordePool effectsPool() {
        // Same layout as testPool, with victory and defeat effects filled in and a zombie-only mob
        // list.
        return new HordePool("test", "Test Horde", 1, true, MOBS, false, false, VICTORY_EFFECTS,
                DEFEAT_EFFECTS, List.of(new HordePool.Entry("minecraft:zombie", 1)));
    }

    // ---- fixture ----

    /**
     * Equips a horde manager on the test level, with the configurable settings shrunk
     * so hordes fill quickly, and places a fake survival test player.
     */
    private static final class Fixture {
        /**
         * Kept for placing players relative to the test structure's origin.
         */
        final GameTestHelper helper;
        final ServerLevel level;
        /**
         * Obtained from the level, so every test run shares it, which is why the constructor
         * cancels leftover hordes and cleanup cancels them again.
         */
        final HordeManager manager;
        final ServerPlayer player;

        Fixture(GameTestHelper helper) {
            // Defaults to a plain zombie pool without the despawn flag and with an invulnerable
            // player.
            this(helper, false);
        }

        Fixture(GameTestHelper helper, boolean despawnAtDawn) {
            // Zombie-only pool with neither aggression flag set, and an invulnerable player.
            this(helper, List.of(testPool("minecraft:zombie", despawnAtDawn, false)), true);
        }

        /**
         * @param invulnerablePlayer keep the test player from dying to its mobs (set false
         *                           when the scenario wants it killed)
         */
        Fixture(GameTestHelper helper, List<HordePool> pools, boolean invulnerablePlayer) {
            this.helper = helper;
            this.level = helper.getLevel();
            // Start every test from a known configuration.
            HordeConfig.overrideForTests(new HordeSettings(true, 1, 0.3, 128, 128,
                    HordeSettings.DEFAULT_FIRST_SPAWN_TICK, HordeSettings.DEFAULT_DAWN_TICK, WINDOW, 8, 12, 200, 60, pools));
            this.manager = HordeManager.get(level);
            // Clears hordes left over from an earlier test on this level, so counts such as
            // hordes().size() start at zero.
            this.manager.cancelAll(level);

            // Park the clock at the current night's midnight and push the next horde night
            // far away, so only the scenario itself starts a horde.
            long midnight = NightSchedule.absoluteTime(NightSchedule.night(level.getDayTime()), 18_000);
            level.setDayTime(midnight);
            // The second argument marks the current night as evaluated, so the midnight just set
            // cannot trigger an evaluation of its own.
            manager.setSchedule(2305843009213693951L, NightSchedule.night(midnight));
            // The player is placed last, after the clock and the schedule are pinned, so nothing
            // it triggers on joining sees the old state.
            player = survivalPlayer(invulnerablePlayer, 0);
        }

        /** A one-entity test pool of {@code entityId} with the despawn and aggression flags as given. */
        static HordePool testPool(String entityId, boolean despawnAtDawn, boolean neutralAggression) {
            // The fourth argument enables the pool and the fifth sets its size to MOBS, and the
            // effect lists are empty.
            return new HordePool("test", "Test Horde", 1, true, MOBS, despawnAtDawn,
                    neutralAggression, List.of(), List.of(), List.of(new HordePool.Entry(entityId, 1)));
        }

        /** Starts a horde and moves the clock {@link #WINDOW} ticks past its spawn start. */
        Horde startFilledHorde() {
            // startCommandHorde returns null when it starts nothing, which fails here with the
            // message "horde".
            Horde horde = Objects.requireNonNull(
                    manager.startCommandHorde(level, player), "horde");
            // Spawning then runs on later ticks, which is why callers still wait until spawned()
            // reaches MOBS.
            level.setDayTime(horde.spawnStartTime() + WINDOW);
            return horde;
        }

        /** Resolves a horde's current members that are loaded, as mobs. */
        List<Mob> members(Horde horde) {
            // A new list on every call, so callers can keep or change it freely. UUIDs that are
            // unloaded or do not resolve to a Mob are skipped.
            List<Mob> mobs = new ArrayList<>();
            for (UUID uuid : horde.members()) {
                if (level.getEntity(uuid) instanceof Mob mob) mobs.add(mob);
            }
            return mobs;
        }

        /** A second fake player standing {@code dx} blocks east of the test origin. */
        ServerPlayer extraPlayer(int dx) {
            // Always invulnerable, so a bystander can never die and skew a scenario.
            return survivalPlayer(true, dx);
        }

        private ServerPlayer survivalPlayer(boolean invulnerable, int dx) {
            // A random UUID on every call keeps several fake players apart even though they all
            // share one profile name.
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.randomUUID(), "horde-test"), false);
            ServerPlayer created = new ServerPlayer(level.getServer(), level, cookie.gameProfile(),
                    cookie.clientInformation()) {
                @Override
                public boolean isSpectator() {
                    // Both overrides report false no matter what the game-mode state says, so
                    // checks that ask these methods see an ordinary player.
                    return false;
                }

                @Override
                public boolean isCreative() {
                    return false;
                }
            };
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // Building the embedded channel attaches the connection to it, so placeNewPlayer can
            // send packets without a real network.
            new EmbeddedChannel(connection);
            level.getServer().getPlayerList().placeNewPlayer(connection, created, cookie);
            // Survival mode is set after placement, since the player list may apply its own
            // default mode while placing the player.
            created.setGameMode(GameType.SURVIVAL);
            created.setInvulnerable(invulnerable);
            BlockPos origin = helper.absolutePos(BlockPos.ZERO).east(dx);
            // The motion-blocking heightmap gives the top solid surface at the column, so the
            // player stands on the ground rather than inside it.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    origin.getX(), origin.getZ());
            created.teleportTo(level, origin.getX() + 0.5, y, origin.getZ() + 0.5, Set.of(), 0, 90, false);
            return created;
        }

        /** Ends any active horde and drops its loaded members, whatever happened in the test. */
        void cleanup() {
            // Takes a snapshot first, because discarding members or cancelling may change the
            // manager's horde collection during the loop.
            for (Horde horde : List.copyOf(manager.hordes())) {
                members(horde).forEach(Entity::discard);
            }
            manager.cancelAll(level);
            level.getServer().getPlayerList().remove(player);
            // Clears the override so the next test's Fixture, or normal play, does not inherit
            // this test's pools.
            HordeConfig.overrideForTests(null);
        }
    }
}
