// Stand-in for NeoForge's CanContinueSleepingEvent: asked each tick for a sleeper; false wakes it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/**
 * Starts with continued sleep allowed only when the problem is null; setContinueSleeping then
 * overrides that for either case.
 */
public class CanContinueSleepingEvent extends Event {
    private final LivingEntity entity;
    private final Player.BedSleepingProblem problem;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity entity, Player.BedSleepingProblem problem) {
        this.entity = entity;
        this.problem = problem;
        this.continueSleeping = problem == null;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public boolean mayContinueSleeping() {
        return continueSleeping;
    }

    public void setContinueSleeping(boolean continueSleeping) {
        this.continueSleeping = continueSleeping;
    }
}
