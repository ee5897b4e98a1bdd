package net.zenrora.horde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All raid state, saved as {@link #FILE_ID} in the overworld's data storage.
 * Handles scheduling, grouping, cancellation and result effects.
 */
public class HordeManager extends SavedData {
    /** The {@code .dat} file name (relative to the overworld's data directory). */
    public static final String FILE_ID = "custom_raids";
    /** Vanilla Hordes' former file id, read once to carry an old install's raids over. */
    public static final String LEGACY_FILE_ID = "vanilla_hordes_hordes";

    /**
     * Missing files start as a fresh manager, and every save and load passes through save() and
     * load().
     */
    private static final SavedDataType<HordeManager> TYPE = new SavedDataType<>(
            FILE_ID,
            HordeManager::new,
            CompoundTag.CODEC.xmap(HordeManager::load, HordeManager::save));

    // The legacy id is read once, to carry an old install's raids over — see getOrMigrate.
    public static final SavedDataType<HordeManager> LEGACY_TYPE = new SavedDataType<>(
            LEGACY_FILE_ID,
            HordeManager::new,
            CompoundTag.CODEC.xmap(HordeManager::load, HordeManager::save));

    /**
     * Written into every save as DataVersion.
     */
    private static final int DATA_VERSION = 1;
    /** Ticks between a command start and the start of its spawns. */
    private static final int COMMAND_SPAWN_DELAY_TICKS = 100;
    private static final Logger LOGGER = LogManager.getLogger(HordeManager.class);

    /**
     * Loads fall back to these same defaults when a key is absent.
     */
    private long nextHordeNight = 0;
    /**
     * -1 means no night has been evaluated yet.
     */
    private long lastEvaluatedNight = -1;
    /**
     * Persisted and never decremented, so horde ids are not reused within a world.
     */
    private int nextHordeId = 1;
    /** Night whose pool was already rolled — re-evaluations don't reroll mid-night. */
    private long poolNight = UNKNOWN_NIGHT;
    /**
     * Only meaningful while poolNight equals the night being rolled for.
     */
    private String poolName = "";
    /**
     * The night seen on the previous tick, used to notice the day counter going
     * backwards so {@link #followDayCounter} can shift the schedule with it.
     */
    private long lastSeenNight = UNKNOWN_NIGHT; // not seen yet → derived in followDayCounter()

    /**
     * Insertion order keeps ticking, saving and distance ties in horde start order.
     */
    private final Map<Integer, Horde> hordes = new LinkedHashMap<>();
    /**
     * Keyed by player UUID and saved, so effects owed to dead players survive restarts.
     */
    private final Map<UUID, List<EffectSpec>> pendingEffects = new HashMap<>();

    /**
     * Not saved; the 20-tick viewer cadence restarts from each load.
     */
    private int tickCounter;

    /** Marker for a night that is not known yet. */
    private static final long UNKNOWN_NIGHT = Long.MIN_VALUE;

    /** Gets the raid data of the level's server. */
    public static HordeManager get(ServerLevel level) {
        return get(level.getServer());
    }

    /** Gets the data attached to the overworld — hordes are world-scoped. */
    public static HordeManager get(MinecraftServer server) {
        return getOrMigrate(server.overworld().getDataStorage());
    }

    /**
     * Returns this mod's saved data. If only the legacy file exists, its content
     * is copied into a new file under {@link #FILE_ID}; the old file is left as it is.
     */
    public static HordeManager getOrMigrate(DimensionDataStorage storage) {
        // The new id wins, so once it exists the legacy file is never read again.
        HordeManager manager = storage.get(TYPE);
        if (manager != null) {
            return manager;
        }
        HordeManager legacy = storage.get(LEGACY_TYPE);
        if (legacy == null) {
            // Neither file exists: a fresh, empty manager under the new id.
            return storage.computeIfAbsent(TYPE);
        }
        // Copied through save/load, so the stored manager is a separate object from the legacy
        // one.
        manager = load(legacy.save());
        storage.set(TYPE, manager);
        LOGGER.info("[custom_raids] carried over the raids saved by Vanilla Hordes: {} raid(s), next raid night {}",
                manager.hordes.size(), manager.nextHordeNight);
        return manager;
    }

    public static boolean isEligible(ServerPlayer player) {
        // Dead, spectator and creative players are left out of grouping, sizing and targeting.
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /** Main tick, called once per tick for the overworld. */
    public void tick(ServerLevel level) {
        HordeSettings settings = HordeConfig.settings();
        long dayTime = level.getDayTime();
        // Runs first so a shifted schedule is what this tick's evaluation sees.
        followDayCounter(NightSchedule.night(dayTime));

        boolean allowed = settings.enabled() && level.getDifficulty() != Difficulty.PEACEFUL;
        if (!allowed && hasActive()) {
            // Only hordes are removed; the night below is still evaluated and consumed.
            cancelAll(level); // disabled or peaceful: stop every raid
        }

        if (NightSchedule.shouldEvaluate(dayTime, lastEvaluatedNight, settings.dawnTick())) {
            evaluateNight(level, settings, NightSchedule.night(dayTime), allowed);
        }

        // Removal goes through the iterator because the map is being walked; Horde.tick returns
        // true when a horde is done.
        Iterator<Horde> iterator = hordes.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tick(level, settings, this)) {
                iterator.remove();
                setDirty();
            }
        }

        // Viewers are resynced once every 20 ticks, not every tick.
        if (++tickCounter % 20 == 0) {
            syncViewers(level, settings);
        }
    }

    /**
     * When the day counter goes backwards, shifts every night-keyed value of the
     * schedule by the same amount, so the nights keep their spacing.
     */
    private void followDayCounter(long night) {
        if (lastSeenNight == UNKNOWN_NIGHT) {
            // Happens on the first tick when no LastSeenNight was saved.
            lastSeenNight = NightSchedule.initialLastSeenNight(night, lastEvaluatedNight);
        }
        // Zero unless the night went back. Example: night 10 to 7 gives -3, so a raid due on night
        // 12 becomes due on night 9.
        long shift = NightSchedule.backwardShift(night, lastSeenNight);
        lastSeenNight = night;
        if (shift == 0) {
            return;
        }
        lastEvaluatedNight += shift;
        nextHordeNight += shift;
        // The sentinel is left alone; adding a negative shift to Long.MIN_VALUE would wrap to a
        // huge positive night.
        if (poolNight != UNKNOWN_NIGHT) {
            poolNight += shift;
        }
        for (Horde horde : hordes.values()) {
            horde.shiftNights(shift);
        }
        setDirty();
        LOGGER.info("[custom_raids] the day counter went back {} night(s), raid calendar moved with it (next raid night {})",
                -shift, nextHordeNight);
    }

    private void evaluateNight(ServerLevel level, HordeSettings settings, long night, boolean allowed) {
        // Always consume the evaluation, even when hordes are impossible right now:
        // non-repeatable night rolls must never pile up for later.
        lastEvaluatedNight = night;
        setDirty();
        // Disallowed nights are still marked evaluated above, so they are not retried later.
        if (!allowed || !NightSchedule.isHordeDue(night, nextHordeNight)) {
            return;
        }
        // The schedule stays put, so the raid remains due on the next evaluated night.
        if (settings.enabledPools().isEmpty()) {
            LOGGER.warn("[custom_raids] no enabled pools configured, postponing tonight's raid");
            return;
        }
        List<ServerPlayer> players = eligiblePlayers(level);
        if (players.isEmpty()) {
            return; // no eligible players: no raid, the schedule is not moved
        }
        HordePool pool = poolForNight(night, settings, level);
        List<PlayerGrouping.Point> points = players.stream()
                .map(p -> new PlayerGrouping.Point(p.getX(), p.getZ())).toList();
        // Group entries are indices into players, matching points, which was built in the same
        // order; the first index is the horde centre.
        for (List<Integer> group : PlayerGrouping.group(points, settings.groupRadius(), level.getRandom()::nextInt)) {
            ServerPlayer center = players.get(group.get(0));
            startHorde(center.blockPosition(), group.size(), night,
                    NightSchedule.absoluteTime(night, settings.firstSpawnTick()),
                    NightSchedule.absoluteTime(night, settings.dawnTick()),
                    pool, settings);
        }
        // Counted from tonight. Night 10 with an interval of 3 gives night 13. Only reached when
        // at least one group was started.
        nextHordeNight = night + settings.nightsBetweenHordes();
    }

    /**
     * Starts a raid around {@code source}. Spawns begin after
     * {@link #COMMAND_SPAWN_DELAY_TICKS} ticks and the raid lasts as long as the
     * configured night window.
     *
     * @return the new horde, or null if no pool is enabled
     */
    @Nullable
    public Horde startCommandHorde(ServerLevel level, ServerPlayer source) {
        HordeSettings settings = HordeConfig.settings();
        if (settings.enabledPools().isEmpty()) {
            return null;
        }
        long now = level.getDayTime();
        long night = NightSchedule.night(now);
        // The source counts only if eligible; Math.max(1, …) below still sizes a creative caller's
        // horde as one player.
        int players = (int) eligiblePlayers(level).stream()
                .filter(p -> HordeMath.withinHorizontal(source.getX(), source.getZ(),
                        p.getX(), p.getZ(), settings.groupRadius())).count();
        long spawnStart = now + COMMAND_SPAWN_DELAY_TICKS;
        // Same length as the configured window. With the defaults, 23000 - 13000 = 10000 ticks
        // after spawnStart.
        long end = spawnStart + (settings.dawnTick() - settings.firstSpawnTick());
        return startHorde(source.blockPosition(), Math.max(1, players), night,
                spawnStart, end, poolForNight(night, settings, level), settings);
    }

    private Horde startHorde(BlockPos center, int players, long night, long spawnStart, long end,
                             HordePool pool, HordeSettings settings) {
        int total = HordeMath.hordeSize(pool.baseMobCount(), settings.extraPlayerFactor(), players);
        // Post-increment: the id is taken first, then the counter moves on.
        Horde horde = new Horde(nextHordeId++, night, spawnStart, end, center, total,
                pool.name(), pool.displayName(), pool.despawnAtDawn(), pool.neutralAggression());
        hordes.put(horde.id(), horde);
        setDirty();
        LOGGER.info("[custom_raids] raid #{} started at {} for {} player(s): {} x{}",
                horde.id(), center.toShortString(), players, pool.name(), total);
        return horde;
    }

    /** The pool rolled for {@code night}: rolled once, persistently for the night. */
    private HordePool poolForNight(long night, HordeSettings settings, ServerLevel level) {
        if (poolNight == night) {
            // Looked up among all configured pools, so a pool disabled after the roll is kept; a
            // removed or renamed one forces a reroll.
            Optional<HordePool> rolled = settings.pool(poolName);
            if (rolled.isPresent()) {
                return rolled.get(); // re-evaluations keep the same pool
            }
        }
        // pick needs at least one enabled pool; both callers return early when there are none.
        HordePool pool = HordePool.pick(settings.enabledPools(), level.getRandom()::nextInt);
        poolNight = night;
        poolName = pool.name();
        setDirty();
        return pool;
    }

    /**
     * Cancels and removes every horde; the schedule is left as it is.
     *
     * @return how many of them were active
     */
    public int cancelAll(ServerLevel level) {
        // Counted before the cancel calls below, which run on every horde, active or not.
        int active = (int) hordes.values().stream().filter(Horde::isActive).count();
        for (Horde horde : hordes.values()) {
            horde.cancel(level);
        }
        hordes.clear();
        setDirty();
        return active;
    }

    public List<ServerPlayer> eligiblePlayers(ServerLevel level) {
        return level.getPlayers(HordeManager::isEligible);
    }

    public List<ServerPlayer> eligiblePlayersInZone(ServerLevel level, Horde horde, HordeSettings settings) {
        return level.getPlayers(p -> isEligible(p) && horde.covers(p.getX(), p.getZ(), settings.zoneRadius()));
    }

    @Nullable
    public ServerPlayer nearestEligiblePlayerInZone(ServerLevel level, int hordeId, Mob mob, HordeSettings settings) {
        // Inactive or finished hordes give null, so their mobs get no target.
        Horde horde = activeHorde(hordeId);
        if (horde == null) {
            return null;
        }
        return eligiblePlayersInZone(level, horde, settings).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .orElse(null);
    }

    /** @return the horde with the given id if it is still around and active */
    @Nullable
    public Horde activeHorde(int id) {
        Horde horde = hordes.get(id);
        return horde != null && horde.isActive() ? horde : null;
    }

    /**
     * @return the nearest active horde whose zone covers the player, or null.
     *         Only players in the overworld are covered.
     */
    @Nullable
    public Horde activeHordeCovering(ServerPlayer player) {
        if (player.level().dimension() != Level.OVERWORLD) {
            return null;
        }
        // Only active hordes count here, unlike syncViewers.
        return nearestCovering(player.getX(), player.getZ(), HordeConfig.settings().zoneRadius(), true);
    }

    @Nullable
    private Horde nearestCovering(double x, double z, int zoneRadius, boolean activeOnly) {
        Horde nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Horde horde : hordes.values()) {
            if ((!activeOnly || horde.isActive()) && horde.covers(x, z, zoneRadius)) {
                double distance = horde.horizontalDistanceSq(x, z);
                // Strict comparison: at equal distance the earliest-started horde wins.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = horde;
                }
            }
        }
        return nearest;
    }

    public boolean hasActive() {
        return hordes.values().stream().anyMatch(Horde::isActive);
    }

    // --- Callbacks from mobs --------------------------------------------------

    /** Registers a mob joining its horde. @return whether the horde accepted it */
    boolean onMobJoined(Mob mob, int hordeId) {
        Horde horde = activeHorde(hordeId);
        if (horde == null) {
            return false;
        }
        horde.addMember(mob.getUUID());
        return true;
    }

    /** Unregisters a member that left its horde. */
    void onMobRemoved(int hordeId, UUID uuid) {
        Horde horde = activeHorde(hordeId);
        // Marks dirty only when the UUID was actually a member.
        if (horde != null && horde.removeMember(uuid)) {
            setDirty();
        }
    }

    // --- Result effects ---------------------------------------------------------

    /**
     * Gives the result effects of a horde to the non-spectator players of its zone:
     * living ones immediately, dead ones as a pending delivery for later.
     */
    public void giveResultEffects(ServerLevel level, Horde horde, boolean victory, HordeSettings settings) {
        // The pool is looked up by name when the horde ends; a removed or renamed pool gives no
        // effects.
        List<EffectSpec> effects = settings.pool(horde.poolName())
                .map(p -> victory ? p.victoryEffects() : p.defeatEffects())
                .orElse(List.of());
        if (effects.isEmpty()) {
            return;
        }
        // Creative players are included here; only spectators are left out.
        for (ServerPlayer player : level.getPlayers(p -> !p.isSpectator()
                && horde.covers(p.getX(), p.getZ(), settings.zoneRadius()))) {
            if (player.isAlive()) {
                applyEffects(player, effects);
            } else {
                // addAll: effects from several hordes pile up until the player is next delivered.
                pendingEffects.computeIfAbsent(player.getUUID(), uuid -> new ArrayList<>()).addAll(effects);
                setDirty();
            }
        }
    }

    /** Applies and clears the player's pending effects, if any. */
    public void deliverPendingEffects(ServerPlayer player) {
        // Removed before applying, so each pending list is delivered once.
        List<EffectSpec> effects = pendingEffects.remove(player.getUUID());
        if (effects != null) {
            applyEffects(player, effects);
            setDirty();
        }
    }

    public boolean hasPendingEffects(UUID player) {
        return pendingEffects.containsKey(player);
    }

    private static void applyEffects(ServerPlayer player, List<EffectSpec> effects) {
        for (EffectSpec effect : effects) {
            // Effect ids missing from the registry are skipped.
            BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(effect.effectId())).ifPresent(holder ->
                    player.addEffect(new MobEffectInstance(holder, effect.durationTicks(), effect.amplifier())));
        }
    }

    // --- Viewers ------------------------------------------------------------------

    /**
     * Gives each horde the set of living players whose nearest covering horde it is.
     */
    private void syncViewers(ServerLevel level, HordeSettings settings) {
        Map<Horde, Set<ServerPlayer>> viewers = new HashMap<>();
        // Dead players are not shown any horde.
        for (ServerPlayer player : level.getPlayers(LivingEntity::isAlive)) {
            // Inactive hordes count too, so a horde keeps its viewers after it stops being active.
            Horde horde = nearestCovering(player.getX(), player.getZ(), settings.zoneRadius(), false);
            if (horde != null) {
                viewers.computeIfAbsent(horde, h -> new HashSet<>()).add(player);
            }
        }
        for (Horde horde : hordes.values()) {
            // Hordes with no nearby players get an empty set rather than keeping stale viewers.
            horde.syncViewers(viewers.getOrDefault(horde, Set.of()));
        }
    }

    // --- Inspection and save data -------------------------------------------------

    public Collection<Horde> hordes() {
        // Read-only, but a live view: it reflects later starts and removals.
        return Collections.unmodifiableCollection(hordes.values());
    }

    public long nextHordeNight() {
        return nextHordeNight;
    }

    public long lastEvaluatedNight() {
        return lastEvaluatedNight;
    }

    /** Overrides the schedule. */
    public void setSchedule(long nextHordeNight, long lastEvaluatedNight) {
        this.nextHordeNight = nextHordeNight;
        this.lastEvaluatedNight = lastEvaluatedNight;
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putLong("NextHordeNight", nextHordeNight);
        tag.putLong("LastEvaluatedNight", lastEvaluatedNight);
        tag.putInt("NextHordeId", nextHordeId);
        tag.putLong("PoolNight", poolNight);
        tag.putString("PoolName", poolName);
        // Left out when unknown, so load falls back to the sentinel and it is derived again.
        if (lastSeenNight != UNKNOWN_NIGHT) {
            tag.putLong("LastSeenNight", lastSeenNight);
        }
        ListTag list = new ListTag();
        for (Horde horde : hordes.values()) {
            list.add(horde.save());
        }
        tag.put("Hordes", list);
        ListTag pending = new ListTag();
        pendingEffects.forEach((uuid, effects) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Player", new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)));
            ListTag effectList = new ListTag();
            for (EffectSpec effect : effects) {
                CompoundTag effectTag = new CompoundTag();
                effectTag.putString("Id", effect.effectId());
                effectTag.putInt("Ticks", effect.durationTicks());
                effectTag.putInt("Amplifier", effect.amplifier());
                effectList.add(effectTag);
            }
            entry.put("Effects", effectList);
            pending.add(entry);
        });
        tag.put("PendingEffects", pending);
        return tag;
    }

    public static HordeManager load(CompoundTag tag) {
        HordeManager manager = new HordeManager();
        manager.nextHordeNight = tag.getLongOr("NextHordeNight", 0L);
        manager.lastEvaluatedNight = tag.getLongOr("LastEvaluatedNight", -1L);
        // Clamped so new ids stay at 1 or more even after a bad save.
        manager.nextHordeId = Math.max(1, tag.getIntOr("NextHordeId", 1));
        manager.poolNight = tag.getLongOr("PoolNight", UNKNOWN_NIGHT);
        manager.poolName = tag.getStringOr("PoolName", "");
        manager.lastSeenNight = tag.getLongOr("LastSeenNight", UNKNOWN_NIGHT);

        // Entries that are not compound tags are skipped.
        for (Tag entry : tag.getListOrEmpty("Hordes")) {
            if (entry instanceof CompoundTag compound) {
                Horde horde = Horde.load(compound);
                manager.hordes.put(horde.id(), horde);
            }
        }
        for (Tag entry : tag.getListOrEmpty("PendingEffects")) {
            // Entries without an int-array Player UUID are dropped.
            if (entry instanceof CompoundTag compound && compound.get("Player") instanceof IntArrayTag player) {
                List<EffectSpec> effects = new ArrayList<>();
                for (Tag effect : compound.getListOrEmpty("Effects")) {
                    if (effect instanceof CompoundTag e) {
                        effects.add(new EffectSpec(e.getStringOr("Id", ""), e.getIntOr("Ticks", 0), e.getIntOr("Amplifier", 0)));
                    }
                }
                manager.pendingEffects.put(UUIDUtil.uuidFromIntArray(player.getAsIntArray()), effects);
            }
        }
        return manager;
    }
}
