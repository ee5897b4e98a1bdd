// Stand-in for the game's Mob: goals, a target, navigation and natural despawn.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;

/**
 * Walks straight toward its goal instead of pathfinding, and sees every entity in its level.
 */
public class Mob extends LivingEntity {
    /** No player within this distance: the mob despawns unless a listener denies it. */
    public static final double DESPAWN_DISTANCE = 128.0;

    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        attributes.put(Attributes.FOLLOW_RANGE, type.getFollowRange());
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public Sensing getSensing() {
        return sensing;
    }

    @Override
    public void tick() {
        super.tick();
        if (target != null && !target.isAlive()) {
            target = null;
        }
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        checkDespawn();
    }

    /**
     * Uses only the 128-block rule, whereas the game also despawns mobs at random beyond 32 blocks
     * and keeps those that require persistence.
     */
    private void checkDespawn() {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) {
            return;
        }
        boolean playerNear = serverLevel.players().stream()
                .anyMatch(player -> player.distanceToSqr(this) <= DESPAWN_DISTANCE * DESPAWN_DISTANCE);
        if (!playerNear && NeoForge.EVENT_BUS.post(new MobDespawnEvent(this, serverLevel)).getResult()
                != MobDespawnEvent.Result.DENY) {
            discard();
        }
    }
}
