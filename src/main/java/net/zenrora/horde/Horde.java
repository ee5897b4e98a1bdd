/*
 * Tracks one raid around a center block, from its spawn window through the end display and
 * cleanup. Each call to tick spawns mobs at a rate set by HordeMath, then ends the raid as VICTORY
 * or SURVIVED. After that it keeps a result boss bar up for a while, gradually vanishing queued
 * survivors, and finally returns true so the caller drops it. The members set, the spawned count
 * and the barDirty flag are shared between spawning, membership changes and bar updates. save and
 * load carry the raid's state through NBT.
 */
package net.zenrora.horde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * One in-progress raid, server-side only. {@link #remaining()} counts everything still to
 * kill: spawned mobs plus pending spawns.
 */
public class Horde {

    /** Persistent entity tags; the legacy keys are migrated by {@link #migrateLegacyTags}. */
    public static final String HORDE_ID_TAG = "custom_raids:raid_id";
    public static final String DESPAWN_AT_DAWN_TAG = "custom_raids:despawn_at_dawn";
    /**
     * Legacy keys are only read by migrateLegacyTags, which copies each value to its current key
     * and removes the old one.
     */
    public static final String LEGACY_HORDE_ID_TAG = "vanilla_hordes:horde_id";
    public static final String LEGACY_DESPAWN_AT_DAWN_TAG = "vanilla_hordes:despawn_at_dawn";

    /** Ticks the end state stays on the bar before it is dropped (~30s). */
    public static final int END_DISPLAY_TICKS = 600;
    /** Ticks over which surviving despawn-at-dawn mobs vanish after the raid ends (~20s). */
    public static final int DESPAWN_WINDOW_TICKS = 400;

    /**
     * ACTIVE covers spawning and fighting; VICTORY and SURVIVED both start the end phase counted
     * by endTicks.
     */
    public enum Status { ACTIVE, VICTORY, SURVIVED }

    private final int id;
    /**
     * night, spawnStartTime and endTime are level day-time ticks; they are not final because
     * shiftNights moves all three together.
     */
    private long night;
    private long spawnStartTime;
    private long endTime;
    private final BlockPos center;
    private final int total;
    private final String poolName;
    private final String displayName;
    private final boolean despawnAtDawn;
    private final boolean neutralAggression;

    /**
     * UUIDs of spawned mobs the raid still counts; the bar marks dirty only when the set really
     * changes.
     */
    private final Set<UUID> members = new HashSet<>();
    /**
     * Only increases, so total - spawned is the number of spawns still pending.
     */
    private int spawned;
    private Status status = Status.ACTIVE;
    /**
     * Ticks since the raid finished; the end phase ends when this reaches END_DISPLAY_TICKS.
     */
    private int endTicks;
    /**
     * Filled only when a despawn-at-dawn raid is SURVIVED; despawnTotal keeps its starting size,
     * so despawnTotal minus the current size is how many have already gone.
     */
    private final List<UUID> despawnQueue = new ArrayList<>();
    private int despawnTotal;

    private final ServerBossEvent bar = new ServerBossEvent(Component.empty(),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Ticks since the last spawn. */
    private int ticksSinceLastSpawn = HordeMath.CATCH_UP_INTERVAL_TICKS;
    /**
     * Starts true so the first active tick fills in the bar's title and progress.
     */
    private boolean barDirty = true;

    public Horde(int id, long night, long spawnStartTime, long endTime, BlockPos center,
                 int total, String poolName, String displayName, boolean despawnAtDawn,
                 boolean neutralAggression) {
        this.id = id;
        this.night = night;
        this.spawnStartTime = spawnStartTime;
        this.endTime = endTime;
        this.center = center;
        this.total = total;
        this.poolName = poolName;
        this.displayName = displayName;
        this.despawnAtDawn = despawnAtDawn;
        this.neutralAggression = neutralAggression;
    }

    /** Whether the mobs vanish from the world when the raid survives its duration. */
    public boolean despawnAtDawn() {
        return despawnAtDawn;
    }

    /** Whether neutral mobs in the raid attack eligible players on sight. */
    public boolean neutralAggression() {
        return neutralAggression;
    }

    public int id() { return id; }
    public long night() { return night; }
    public long spawnStartTime() { return spawnStartTime; }
    public long endTime() { return endTime; }
    public BlockPos center() { return center; }
    public int total() { return total; }
    public int spawned() { return spawned; }
    public String poolName() { return poolName; }
    public String displayName() { return displayName; }
    public Status status() { return status; }
    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    public Collection<ServerPlayer> viewers() { return bar.getPlayers(); }
    public Component barName() { return bar.getName(); }
    public float barProgress() { return bar.getProgress(); }
    public boolean isActive() { return status == Status.ACTIVE; }

    /** Mobs that must still die: spawned ones plus the ones not spawned yet. */
    public int remaining() {
        // Example: total 20, spawned 12, 5 members alive gives 5 + (20 - 12) = 13.
        return members.size() + (total - spawned);
    }

    public boolean covers(double x, double z, int zoneRadius) {
        // The 0.5 offsets measure from the middle of the center block; only x and z are passed, so
        // height never matters.
        return HordeMath.withinHorizontal(center.getX() + 0.5, center.getZ() + 0.5, x, z, zoneRadius);
    }

    public double horizontalDistanceSq(double x, double z) {
        return HordeMath.horizontalDistanceSq(center.getX() + 0.5, center.getZ() + 0.5, x, z);
    }

    /** Moves the raid by a whole number of nights. */
    void shiftNights(long nights) {
        // All three values move by the same number of days, so the spawn window and raid length
        // stay unchanged.
        night += nights;
        spawnStartTime += nights * NightSchedule.TICKS_PER_DAY;
        endTime += nights * NightSchedule.TICKS_PER_DAY;
    }

    void addMember(UUID uuid) {
        if (members.add(uuid)) {
            barDirty = true;
        }
    }

    boolean removeMember(UUID uuid) {
        boolean removed = members.remove(uuid);
        if (removed) {
            barDirty = true;
        }
        return removed;
    }

    /** @return true once the horde has nothing left to do and the manager should drop it */
    boolean tick(ServerLevel level, HordeSettings settings, HordeManager manager) {
        // End phase: each tick vanishes survivors at the pace HordeMath.dueDespawns gives over
        // DESPAWN_WINDOW_TICKS (400), then at END_DISPLAY_TICKS (600) the bar is cleared and the
        // raid is ready to drop.
        if (status != Status.ACTIVE) {
            endTicks++;
            vanishDueSurvivors(level, HordeMath.dueDespawns(despawnTotal, endTicks, DESPAWN_WINDOW_TICKS));
            if (endTicks >= END_DISPLAY_TICKS) {
                // Passing despawnTotal empties whatever is still queued before the raid is
                // dropped.
                vanishDueSurvivors(level, despawnTotal);
                bar.removeAllPlayers();
                return true;
            }
            return false;
        }

        long now = level.getDayTime();
        // Checked before spawning, so nothing spawns once endTime is reached; finish returns false
        // here and the end phase begins on the next tick.
        if (now >= endTime) {
            finish(level, Status.SURVIVED, settings, manager);
            return false;
        }

        // Counts on every active tick, including before spawnStartTime, and is reset only by a
        // successful spawn.
        ticksSinceLastSpawn++;
        if (spawned < total && now >= spawnStartTime) {
            trySpawn(level, settings, manager, now);
        }

        // Checked after the spawn attempt, so the tick that kills the last mob after all spawns
        // ends the raid right away.
        if (spawned >= total && members.isEmpty()) {
            finish(level, Status.VICTORY, settings, manager);
            return false;
        }

        // The title and progress are only rebuilt when membership has changed since the last
        // update.
        if (barDirty) {
            updateBar();
        }
        return false;
    }

    private void trySpawn(ServerLevel level, HordeSettings settings, HordeManager manager, long now) {
        // due is how many spawns should exist after this many ticks of the configured spawn
        // window; shouldSpawnNow weighs it against spawned and the time since the last spawn.
        int due = HordeMath.dueSpawns(total, now - spawnStartTime, settings.spawnWindowTicks());
        if (!HordeMath.shouldSpawnNow(spawned, due, ticksSinceLastSpawn)) {
            return;
        }
        // Falls back to the first enabled pool when the saved pool name is no longer configured;
        // with no enabled pools the spawn is skipped.
        HordePool pool = settings.pool(poolName)
                .orElse(settings.enabledPools().isEmpty() ? null : settings.enabledPools().get(0));
        if (pool == null) {
            return;
        }
        // With no eligible players in the zone nothing spawns; the counters stay as they are, so
        // the attempt repeats on later ticks.
        List<ServerPlayer> players = manager.eligiblePlayersInZone(level, this, settings);
        if (players.isEmpty()) {
            return;
        }
        Mob mob = HordeSpawner.spawn(level, this, pool, players, settings, level.getRandom());
        // A failed spawn returns null and changes nothing; a success resets the spawn timer and
        // marks the manager's saved data as changed.
        if (mob != null) {
            spawned++;
            ticksSinceLastSpawn = 0;
            addMember(mob.getUUID());
            manager.setDirty();
        }
    }

    private void finish(ServerLevel level, Status result, HordeSettings settings, HordeManager manager) {
        // Effects are given while members are still intact.
        manager.giveResultEffects(level, this, result == Status.VICTORY, settings);
        if (result == Status.SURVIVED) {
            // SURVIVED keeps the last remaining fraction on the bar, since updateBar only renames
            // it for that status; it must be computed before members are cleared, because
            // remaining() reads members.size().
            bar.setProgress(Mth.clamp((float) remaining() / Math.max(1, total), 0.0f, 1.0f));
        }
        // Survivors of a despawn-at-dawn raid keep their tags and move to the despawn queue; in
        // every other case the mobs are released with their tags stripped and left in the world.
        if (result == Status.SURVIVED && despawnAtDawn) {
            despawnQueue.addAll(members);
            despawnTotal = despawnQueue.size();
            members.clear();
        } else {
            releaseMembers(level);
        }
        // status is set before updateBar so the bar shows the result text, and endTicks restarts
        // the end-phase count.
        status = result;
        endTicks = 0;
        updateBar();
    }

    /** Aborts without rewards. */
    void cancel(ServerLevel level) {
        // Leaves status unchanged and gives no effects; the bar loses all viewers at once.
        releaseMembers(level);
        bar.removeAllPlayers();
    }

    /** Takes still-loaded mobs out of the raid without removing them. */
    private void releaseMembers(ServerLevel level) {
        // Copied because both collections are cleared below; the queued survivors are included, so
        // a cancel during the end phase releases them as well. Mobs that are not loaded keep their
        // tags.
        List<UUID> released = new ArrayList<>(members);
        released.addAll(despawnQueue);
        for (UUID uuid : released) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                entity.getPersistentData().remove(HORDE_ID_TAG);
                entity.getPersistentData().remove(DESPAWN_AT_DAWN_TAG);
            }
        }
        members.clear();
        despawnQueue.clear();
    }

    /** Vanishes surviving mobs in queue order until at least {@code due} are gone. */
    private void vanishDueSurvivors(ServerLevel level, int due) {
        // Example: despawnTotal 10, due 4 removes entries until 6 are left. Unloaded entities
        // still leave the queue and count as gone.
        while (!despawnQueue.isEmpty() && despawnTotal - despawnQueue.size() < due) {
            Entity entity = level.getEntity(despawnQueue.remove(0));
            if (entity != null) {
                vanish(level, entity);
            }
        }
    }

    private static void vanish(ServerLevel level, Entity entity) {
        // A puff of 12 particles centred on the body, spread over half its width and height.
        level.sendParticles(ParticleTypes.POOF,
                entity.getX(), entity.getY() + entity.getBbHeight() / 2,
                entity.getZ(), 12,
                entity.getBbWidth() / 2, entity.getBbHeight() / 2, entity.getBbWidth() / 2,
                0.02);
        // Passengers other than players are discarded with the mob; players stay in the world.
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (!(passenger instanceof Player)) {
                passenger.discard();
            }
        }
        entity.discard();
    }

    private void updateBar() {
        switch (status) {
            case ACTIVE -> {
                bar.setName(title(displayName, remaining()));
                // Example: 13 remaining of 20 gives 0.65; Math.max keeps a total of 0 from
                // dividing by zero.
                bar.setProgress(Mth.clamp((float) remaining() / Math.max(1, total), 0.0f, 1.0f));
            }
            case VICTORY -> {
                bar.setName(Component.translatableWithFallback("event.custom_raids.raid.victory", "Raid defeated!"));
                bar.setProgress(0.0f);
            }
            // Progress is left at the fraction finish set.
            case SURVIVED -> bar.setName(Component.translatableWithFallback(
                    "event.custom_raids.raid.survived", "You survived the raid"));
        }
        barDirty = false;
    }

    static Component title(String displayName, int remaining) {
        return Component.translatableWithFallback("event.custom_raids.raid",
                "%s — %s remaining",
                Component.literal(displayName),
                remaining);
    }

    /** Moves legacy raid tags over to the current keys. */
    static void migrateLegacyTags(CompoundTag data) {
        // A legacy value overwrites any current value; a legacy entry of the wrong type becomes 0
        // or false.
        if (data.contains(LEGACY_HORDE_ID_TAG)) {
            data.putInt(HORDE_ID_TAG, data.getIntOr(LEGACY_HORDE_ID_TAG, 0));
            data.remove(LEGACY_HORDE_ID_TAG);
        }
        if (data.contains(LEGACY_DESPAWN_AT_DAWN_TAG)) {
            data.putBoolean(DESPAWN_AT_DAWN_TAG, data.getBooleanOr(LEGACY_DESPAWN_AT_DAWN_TAG, false));
            data.remove(LEGACY_DESPAWN_AT_DAWN_TAG);
        }
    }

    /** The message shown when sleeping is refused near a raid. */
    public static Component noSleepMessage() {
        return Component.translatableWithFallback("event.custom_raids.raid.no_sleep",
                "You may not rest now, there is a raid nearby");
    }

    /** Keeps only the given players in the boss bar. */
    void syncViewers(Set<ServerPlayer> viewers) {
        // Iterates over a copy because players are removed from the bar inside the loop.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            if (!viewers.contains(player)) {
                bar.removePlayer(player);
            }
        }
        for (ServerPlayer player : viewers) {
            if (!bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            }
        }
    }

    /**
     * Members are written as int-array UUIDs and the status by its enum name, which load reads
     * back.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putLong("Night", night);
        tag.putLong("SpawnStartTime", spawnStartTime);
        tag.putLong("EndTime", endTime);
        tag.putInt("CenterX", center.getX());
        tag.putInt("CenterY", center.getY());
        tag.putInt("CenterZ", center.getZ());
        tag.putInt("Total", total);
        tag.putInt("Spawned", spawned);
        tag.putString("PoolName", poolName);
        tag.putString("DisplayName", displayName);
        tag.putBoolean("DespawnAtDawn", despawnAtDawn);
        tag.putBoolean("NeutralAggression", neutralAggression);

        ListTag memberList = new ListTag();
        for (UUID uuid : members) {
            memberList.add(new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)));
        }
        tag.put("Members", memberList);

        tag.putString("Status", status.name());
        tag.putInt("EndTicks", endTicks);
        return tag;
    }

    /**
     * Missing keys fall back to zero, empty or false; member entries that are not int arrays are
     * skipped.
     */
    static Horde load(CompoundTag tag) {
        Horde horde = new Horde(
                tag.getIntOr("Id", 0),
                tag.getLongOr("Night", 0L),
                tag.getLongOr("SpawnStartTime", 0L),
                tag.getLongOr("EndTime", 0L),
                new BlockPos(tag.getIntOr("CenterX", 0), tag.getIntOr("CenterY", 0), tag.getIntOr("CenterZ", 0)),
                tag.getIntOr("Total", 0),
                tag.getStringOr("PoolName", ""),
                tag.getStringOr("DisplayName", ""),
                tag.getBooleanOr("DespawnAtDawn", false),
                tag.getBooleanOr("NeutralAggression", false)
        );
        horde.spawned = tag.getIntOr("Spawned", 0);
        for (Tag uuid : tag.getListOrEmpty("Members")) {
            if (uuid instanceof IntArrayTag bits) {
                horde.members.add(UUIDUtil.uuidFromIntArray(bits.getAsIntArray()));
            }
        }
        try {
            // valueOf throws on an unknown name, which is caught below and turned into ACTIVE.
            horde.status = Status.valueOf(tag.getStringOr("Status", Status.ACTIVE.name()));
        } catch (IllegalArgumentException e) {
            horde.status = Status.ACTIVE;
        }
        horde.endTicks = tag.getIntOr("EndTicks", 0);
        // Rebuilds the bar from the restored state; the bar itself is not saved.
        horde.updateBar();
        return horde;
    }
}
