// Stand-in for the game's NeutralMob: a mob that gets angry at a remembered target for a while.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public interface NeutralMob {
    void setPersistentAngerTarget(EntityReference<LivingEntity> target);

    void startPersistentAngerTimer();

    boolean isAngryAt(LivingEntity entity, ServerLevel level);
}
