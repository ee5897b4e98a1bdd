// Stand-in for the game's PathNavigation: walks the mob straight toward an entity on the flat world.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    /** Blocks a tick at speed 1. */
    private static final double STEP = 0.25;
    /** Close enough: the walk ends within this distance. */
    private static final double REACH = 2.0;

    private final Mob mob;
    private Entity target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.target = entity;
        this.speed = speed;
        return true;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= REACH || target.isRemoved() || target.level() != mob.level()) {
            target = null;
            return;
        }
        double step = Math.min(STEP * speed, distance - REACH);
        mob.setPos(mob.getX() + dx / distance * step, mob.getY(), mob.getZ() + dz / distance * step);
    }
}
