// Stand-in for the game's Entity: position, UUID, persistent data and removal, in a level.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Keeps position, rotation, UUID and removal state as plain fields; unlike the game's Entity, this
 * stub has no bounding box, velocity, passengers or data sync, and its size always comes from its
 * type rather than from dimensions that can change with pose.
 */
public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean invulnerable;
    private RemovalReason removalReason;
    private final CompoundTag persistentData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** Riders and their riders; nothing rides anything here. */
    public List<Entity> getIndirectPassengers() {
        return List.of();
    }

    /** Data that other code keeps with the entity; saved with it. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; {@link #remove} also takes it out of its level. */
    public void setRemoved(RemovalReason reason) {
        removalReason = reason;
    }

    /**
     * In a server level this goes through removeEntity; the game's remove only marks the entity,
     * and the level learns of it through the entity's level callback.
     */
    public void remove(RemovalReason reason) {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this, reason);
        } else {
            setRemoved(reason);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    /** One server tick of the entity. */
    public void tick() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " " + uuid + " at "
                + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }
}
