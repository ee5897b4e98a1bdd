// Stand-in for the game's EntityType: a registered kind of entity with its size and its factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;

/**
 * Holds only a factory, a fixed size and a follow range per type; the game keeps follow range
 * among a mob's attributes, not on its entity type.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, 0.6F, 1.95F, 35);
    public static final EntityType<Mob> ZOMBIE_VILLAGER = register("zombie_villager", Mob::new, 0.6F, 1.95F, 35);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, 0.6F, 1.99F, 16);
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", EnderMan::new, 0.6F, 2.9F, 64);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0);
    /** Players are made by the player list, never by {@link #create}. */
    public static final EntityType<Entity> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F, 0);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;
    private final double followRange;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, double followRange) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.followRange = followRange;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory,
            float width, float height, double followRange) {
        EntityType<T> type = new EntityType<>(factory, width, height, followRange);
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(path), type);
        return type;
    }

    /** Loads the class, registering its types. */
    public static void bootstrap() {
    }

    /**
     * Skips the game's check that the type is enabled by the level's feature flags; the spawn
     * reason is ignored.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public double getFollowRange() {
        return followRange;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
