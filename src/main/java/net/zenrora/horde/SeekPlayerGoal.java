/*
 * Steers a horde mob that has no attack target toward a player. canUse throttles its searches by
 * game time and stores the nearest eligible player from HordeManager in target, which start, tick
 * and canContinueToUse then use. The goal ends when the mob gains a target, the player turns
 * ineligible or changes level, the seek time runs out, or the horde stops covering the player;
 * stop then halts navigation and clears target.
 */
package net.zenrora.horde;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Lets a horde mob without a target walk toward the nearest eligible player in its own horde
 * zone, for a limited time, while the horde is active and the player stays in the zone.
 */
public class SeekPlayerGoal extends Goal {

    /** Goal-selector priority for this goal. */
    public static final int PRIORITY = 4;

    private final Mob mob;
    private final int hordeId;
    /**
     * Game time before which canUse skips the search; it starts at 0, so the first check searches
     * at once.
     */
    private long nextAttemptTime;
    private long startTime;
    @Nullable private ServerPlayer target;

    public SeekPlayerGoal(Mob mob, int hordeId) {
        this.mob = mob;
        this.hordeId = hordeId;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null || !(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        long now = serverLevel.getGameTime();
        if (now < nextAttemptTime) {
            return false;
        }
        HordeSettings settings = HordeConfig.settings();
        // Set before the lookup, so a failed search also waits a full interval: at time 1000 with
        // an interval of 100, the next search runs at 1100.
        nextAttemptTime = now + settings.seekIntervalTicks();

        HordeManager manager = HordeManager.get(serverLevel.getServer());
        target = manager.nearestEligiblePlayerInZone(serverLevel, hordeId, mob, settings);
        return target != null;
    }

    @Override
    public void start() {
        startTime = mob.level().getGameTime();
        if (target != null) {
            mob.getNavigation().moveTo(target, 1.0D);
        }
    }

    @Override
    public boolean canContinueToUse() {
        if (target == null || mob.getTarget() != null || !HordeManager.isEligible(target)
                || target.level() != mob.level()) {
            return false;
        }
        HordeSettings settings = HordeConfig.settings();
        // With startTime 500 and a duration of 200, seeking ends at game time 700.
        if (mob.level().getGameTime() - startTime >= settings.seekDurationTicks()) {
            return false;
        }
        Horde horde = HordeManager.get(target.level()).activeHorde(hordeId);
        return horde != null && horde.covers(target.getX(), target.getZ(), settings.zoneRadius());
    }

    @Override
    public void tick() {
        // The player keeps moving, so a new path to them is requested each time the previous one
        // finishes.
        if (target != null && mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(target, 1.0D);
        }
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        target = null;
    }
}
