/*
 * Target goal for neutral mobs in a raid. It runs at most once every 10 game ticks while the mob
 * has no target. It picks the nearest eligible player in the raid zone who is within follow range,
 * can be attacked and is in line of sight. It runs only when the raid with this id is active and
 * has neutral aggression on. start angers the mob at that player and sets it as the target, and
 * the goal then stops at once.
 */
package net.zenrora.horde;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

/** Targets the nearest visible eligible player for neutral raid mobs that have no target yet. */
public class HordeAggressionGoal extends Goal {

    public static final int PRIORITY = 1;

    private static final int CHECK_INTERVAL_TICKS = 10;

    private final Mob mob;
    private final int hordeId;
    private long nextCheckTime;
    private @Nullable ServerPlayer target;

    public HordeAggressionGoal(Mob mob, int hordeId) {
        this.mob = mob;
        this.hordeId = hordeId;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!(mob instanceof NeutralMob) || mob.getTarget() != null || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        if (now < nextCheckTime) {
            return false;
        }
        // Scheduled before the search, so a failed search also waits the full interval.
        nextCheckTime = now + CHECK_INTERVAL_TICKS;

        HordeManager manager = HordeManager.get(level);
        Horde horde = manager.activeHorde(hordeId);
        if (horde == null || !horde.neutralAggression()) {
            return false;
        }
        // Compared with squared distances below, so the range is squared there.
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        target = manager.eligiblePlayersInZone(level, horde, HordeConfig.settings()).stream()
                .filter(player -> mob.distanceToSqr(player) <= range * range
                        && mob.canAttack(player)
                        && mob.getSensing().hasLineOfSight(player))
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .orElse(null);
        return target != null;
    }

    @Override
    public void start() {
        if (target != null && mob instanceof NeutralMob neutral) {
            neutral.setPersistentAngerTarget(EntityReference.of(target));
            neutral.startPersistentAngerTimer();
            mob.setTarget(target);
        }
        // Cleared so a later start cannot reuse a player picked earlier.
        target = null;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal only hands out the target; the mob's own behaviour chases it afterwards.
        return false;
    }
}
