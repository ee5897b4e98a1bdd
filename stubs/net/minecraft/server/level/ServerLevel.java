// Stand-in for the game's ServerLevel: a flat world (stone below y=64, air above) with its entities,
// players, clocks, sleeping and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    /** The ground: solid below, air from here up. */
    public static final int SEA_LEVEL = 64;
    public static final int SLEEP_TICKS = 100;

    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.getFixerUpper(), registryAccess());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    public RandomSource getRandom() {
        return random;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Always empty here, while the game's level hands out the server's registries.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players.stream().filter(filter).toList();
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /**
     * A snapshot copy, so callers may add or remove entities while looping over it.
     */
    public Collection<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    /** Adds an entity unless a listener of {@link EntityJoinLevelEvent} cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getUUID())
                || NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        return true;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        entity.getIndirectPassengers().forEach(this::addFreshEntity);
    }

    /** Takes an entity out with its removal reason set, then tells the listeners. */
    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.setRemoved(reason);
        if (entities.remove(entity.getUUID(), entity)) {
            players.remove(entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < SEA_LEVEL ? BlockState.STONE : BlockState.AIR;
    }

    public int getHeight(Heightmap.Types types, int x, int z) {
        return SEA_LEVEL;
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= SEA_LEVEL;
    }

    /**
     * Always true here, while the game ticks entities only in loaded, entity-ticking chunks.
     */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * Fixed for both levels, while the game reads the height range from each dimension type, so
     * its nether starts at y 0.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 320;
    }

    /** No one renders particles here: the count sent is all there is. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return count;
    }

    /** One tick: clocks, entities, sleepers, then {@link LevelTickEvent.Post}. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        tickSleep();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /**
     * The game counts non-spectators against the players-sleeping-percentage rule, while here
     * every living player, spectators included, must have slept SLEEP_TICKS ticks, and only in the
     * overworld.
     */
    private void tickSleep() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.isSleeping()
                    && !NeoForge.EVENT_BUS.post(new CanContinueSleepingEvent(player, null)).mayContinueSleeping()) {
                player.stopSleeping();
            }
        }
        List<ServerPlayer> living = getPlayers(ServerPlayer::isAlive);
        if (dimension() != OVERWORLD || living.isEmpty()
                || !living.stream().allMatch(p -> p.isSleeping() && p.getSleepTimer() >= SLEEP_TICKS)) {
            return;
        }
        long morning = Math.floorDiv(dayTime, 24000L) * 24000L + 24000L;
        setDayTime(NeoForge.EVENT_BUS.post(new SleepFinishedTimeEvent(this, morning, dayTime)).getNewTime());
        living.forEach(ServerPlayer::stopSleeping);
    }
}
