// Stand-in for the game's BuiltInRegistries: the registries the stand-in fills.
package net.minecraft.core.registries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = new Registry<>(Registries.TEST_FUNCTION);
    private static final List<Registry<?>> ALL = List.of(ENTITY_TYPE, MOB_EFFECT, TEST_FUNCTION);

    static {
        // The game's own entries are registered when their classes load.
        EntityType.bootstrap();
        MobEffects.bootstrap();
    }

    private BuiltInRegistries() {
    }

    /** The registry of a registry key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.stream().filter(r -> r.key().equals(key)).findFirst().orElse(null);
    }
}
