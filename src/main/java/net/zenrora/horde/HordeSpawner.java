package net.zenrora.horde;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.EventHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Spawns a single mob of a pool next to one of the players in a horde's zone.
 */
public final class HordeSpawner {

    private static final Logger LOGGER = LogManager.getLogger(HordeSpawner.class);

    private static final int POSITION_ATTEMPTS = 10;
    private static final int TYPE_ATTEMPTS = 5;

    /** Blocks to scan above and below the anchor player when underground (no heightmap there). */
    private static final int VERTICAL_SEARCH = 8;

    /** Ids that already produced a warning, so a broken pool does not flood the log. */
    private static final Set<String> WARNED_TYPES = ConcurrentHashMap.newKeySet();

    private HordeSpawner() {
    }

    /**
     * Spawns one mob of {@code pool} at a valid position next to a random member of {@code
     * playersInZone}.
     *
     * @return the spawned mob, or {@code null} when no valid position or no spawnable type was
     *         found, or the level did not accept the mob
     */
    @Nullable
    public static Mob spawn(ServerLevel level, Horde horde, HordePool pool,
            List<ServerPlayer> playersInZone, HordeSettings settings, RandomSource random) {
        // playersInZone must not be empty, since a zero bound to nextInt throws instead of
        // returning an index.
        ServerPlayer anchor = playersInZone.get(random.nextInt(playersInZone.size()));
        BlockPos pos = findPosition(level, anchor, settings, random);
        if (pos == null) {
            return null;
        }

        Mob mob = createMob(level, pool, random);
        if (mob == null) {
            return null;
        }

        // Adding 0.5 centres the mob on the block picked by findPosition. Yaw is random in [0,
        // 360) and pitch is level.
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                random.nextFloat() * 360.0F, 0.0F);
        // Runs the mob's spawn finalization hooks.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                EntitySpawnReason.EVENT, null);
        // Persistent data is saved with the entity, so the horde id and dawn flag stay with the
        // mob across unloads.
        mob.getPersistentData().putInt(Horde.HORDE_ID_TAG, horde.id());
        if (horde.despawnAtDawn()) {
            mob.getPersistentData().putBoolean(Horde.DESPAWN_AT_DAWN_TAG, true);
        }
        level.addFreshEntityWithPassengers(mob);
        // The level may have refused the entity.
        if (level.getEntity(mob.getUUID()) != mob) {
            return null;
        }
        return mob;
    }

    /**
     * Finds a spawn position within the ring around {@code anchor}, or {@code null} when {@code
     * POSITION_ATTEMPTS} rolls all fail.
     */
    @Nullable
    static BlockPos findPosition(ServerLevel level, ServerPlayer anchor, HordeSettings settings,
            RandomSource random) {
        // canSeeSky only picks the search strategy: heightmap on the surface, a vertical scan below.
        boolean surface = level.canSeeSky(anchor.blockPosition());
        // Each attempt rolls a fresh angle and distance, so at most POSITION_ATTEMPTS columns are
        // tried per spawn.
        for (int attempt = 0; attempt < POSITION_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The distance is uniform in [min, max), e.g. min 24 and max 48 give 24 + r * 24. Per
            // unit of area, spawns are denser near the inner edge.
            double distance = settings.spawnMinDistance()
                    + random.nextDouble() * (settings.spawnMaxDistance() - settings.spawnMinDistance());
            int x = Mth.floor(anchor.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(anchor.getZ() + Math.sin(angle) * distance);
            // Columns that are not entity-ticking are skipped before any heightmap or block state
            // is read there.
            if (!level.isPositionEntityTicking(new BlockPos(x, anchor.getBlockY(), z))) {
                continue;
            }
            BlockPos found = surface ? surfaceSpot(level, x, z, settings)
                    : nearbySpot(level, x, anchor.getBlockY(), z, settings);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The top of the surface column, taken from the heightmap. */
    @Nullable
    private static BlockPos surfaceSpot(ServerLevel level, int x, int z, HordeSettings settings) {
        // The heightmap ignores leaves, so on the surface the spot lands on the ground under a
        // canopy rather than on top of it.
        BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        return isValidSpot(level, pos, settings) ? pos : null;
    }

    /** Underground there is no heightmap: scan a small band around the anchor instead. */
    @Nullable
    private static BlockPos nearbySpot(ServerLevel level, int x, int y, int z, HordeSettings settings) {
        // Offsets alternate 0, +1, -1, +2, -2 up to ±8, so the closest height to the anchor wins.
        // Ties go upward, and there are at most 17 checks.
        for (int offset = 0; offset <= VERTICAL_SEARCH; offset++) {
            BlockPos up = new BlockPos(x, y + offset, z);
            if (isValidSpot(level, up, settings)) {
                return up;
            }
            if (offset > 0) {
                BlockPos down = new BlockPos(x, y - offset, z);
                if (isValidSpot(level, down, settings)) {
                    return down;
                }
            }
        }
        return null;
    }

    /** Ground exists, two free blocks stack up, and no player stands within {@code
     * spawn_min_distance}. */
    static boolean isValidSpot(ServerLevel level, BlockPos pos, HordeSettings settings) {
        // This keeps the ground block below and the head block above inside the level's height
        // range.
        if (pos.getY() <= level.getMinY() || pos.getY() + 1 > level.getMaxY()) {
            return false;
        }
        // This is re-checked per spot because the final Y can differ from the anchor height tested
        // by findPosition.
        if (!level.isPositionEntityTicking(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        for (BlockPos body : new BlockPos[] {pos, pos.above()}) {
            BlockState state = level.getBlockState(body);
            // Only two blocks are cleared, and any fluid rejects the spot, so no mob starts in
            // water or lava.
            if (!state.getCollisionShape(level, body).isEmpty() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        // This covers every player in the level, not just the zone. Only horizontal distance
        // counts, so a player far above or below still blocks the spot.
        for (ServerPlayer player : level.players()) {
            if (HordeMath.withinHorizontal(player.getX(), player.getZ(),
                    pos.getX() + 0.5, pos.getZ() + 0.5, settings.spawnMinDistance())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates one entity of a weighted-random type from the pool. Types that fail (unknown id,
     * not a mob, refused to create) are skipped, up to {@code TYPE_ATTEMPTS} tries.
     */
    @Nullable
    private static Mob createMob(ServerLevel level, HordePool pool, RandomSource random) {
        // Every attempt re-rolls the weighted pick, so the same failing id can be drawn again and
        // use up attempts.
        for (int attempt = 0; attempt < TYPE_ATTEMPTS; attempt++) {
            String id = pool.pickMob(random::nextInt);
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id));
            if (type.isEmpty()) {
                warnOnce(id, "is not a registered entity");
                continue;
            }
            Entity entity = type.get().create(level, EntitySpawnReason.EVENT);
            if (entity instanceof Mob mob) {
                return mob;
            }
            if (entity != null) {
                // This entity was never added to the level. It is discarded so it is not kept
                // around.
                entity.discard(); // Not a mob: drop it and try another type.
            }
            warnOnce(id, "is not a mob and cannot join a horde");
        }
        return null;
    }

    private static void warnOnce(String id, String problem) {
        // The set is static, so each bad id is logged at most once while the process runs, even
        // across concurrent callers.
        if (WARNED_TYPES.add(id)) {
            LOGGER.warn("[custom_raids] '{}' {}, skipping it", id, problem);
        }
    }
}
