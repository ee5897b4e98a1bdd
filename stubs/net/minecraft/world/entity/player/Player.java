// Stand-in for the game's Player: a living entity with a profile, a game mode and a bed.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Why a player may not sleep, with the message shown to it. */
    public record BedSleepingProblem(Component message) {
    }

    private final GameProfile gameProfile;
    private boolean sleeping;
    private int sleepTimer;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public String getName() {
        return gameProfile.name();
    }

    public abstract boolean isCreative();

    public boolean isSleeping() {
        return sleeping;
    }

    public int getSleepTimer() {
        return sleepTimer;
    }

    public void startSleeping() {
        sleeping = true;
        sleepTimer = 0;
    }

    public void stopSleeping() {
        sleeping = false;
        sleepTimer = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (sleeping) {
            sleepTimer++;
        }
    }

    /** A dead player stays in the world until it respawns. */
    @Override
    protected void die() {
        stopSleeping();
    }
}
