// Stand-in for the game's MobEffects: the registered effects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers only five of the game's effects, each with no category or colour.
 */
public final class MobEffects {
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> STRENGTH = register("strength");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String path) {
        return BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(path), new MobEffect());
    }

    /** Loads the class, registering its effects. */
    public static void bootstrap() {
    }
}
