// Stand-in for the game's EnderMan: a neutral mob whose anger at a target runs out after a while.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

/**
 * Only keeps an anger target and a timer, without the game's teleporting, block carrying or stare
 * checks.
 */
public class EnderMan extends Mob implements NeutralMob {
    private EntityReference<LivingEntity> angerTarget;
    private int angerTime;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    public void setPersistentAngerTarget(EntityReference<LivingEntity> target) {
        angerTarget = target;
    }

    @Override
    public void startPersistentAngerTimer() {
        angerTime = 400 + (level instanceof ServerLevel server ? server.getRandom().nextInt(380) : 0);
    }

    @Override
    public boolean isAngryAt(LivingEntity entity, ServerLevel level) {
        return angerTime > 0 && angerTarget != null && angerTarget.matches(entity);
    }

    @Override
    public void tick() {
        if (angerTime > 0 && --angerTime == 0) {
            angerTarget = null;
        }
        super.tick();
    }
}
