// Stand-in for the game's LivingEntity: health, effects and attributes.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Max health is a fixed 20 here rather than an attribute, and adding an effect replaces one of the
 * same kind instead of merging with it.
 */
public abstract class LivingEntity extends Entity {
    public static final float MAX_HEALTH = 20.0F;

    private float health = MAX_HEALTH;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    protected final Map<Attribute, Double> attributes = new LinkedHashMap<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, MAX_HEALTH));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getOrDefault(attribute, attribute.defaultValue());
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    /** False for dead, invulnerable, creative or spectator targets. */
    public boolean canAttack(LivingEntity target) {
        return target.isAlive() && !target.isInvulnerable() && !target.isSpectator()
                && !(target instanceof Player player && player.isCreative());
    }

    /** Dies unless a listener cancels the death. */
    @Override
    public void kill(ServerLevel level) {
        // Posts the death event directly; the game's kill deals generic kill damage instead, so
        // hurt handling runs first.
        if (!NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) {
            health = 0.0F;
            die();
        }
    }

    /** After death: a mob is removed; a player stays until it respawns. */
    protected void die() {
        remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        effects.values().removeIf(effect -> !effect.tick());
    }
}
