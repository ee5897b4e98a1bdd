// Stand-in for NeoForge's MobDespawnEvent: a mob far from every player would despawn; DENY keeps it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

/**
 * Carries the mob and its level with a result that starts at DEFAULT until a handler changes it.
 */
public class MobDespawnEvent extends Event {
    public enum Result { ALLOW, DEFAULT, DENY }

    private final Mob entity;
    private final ServerLevel level;
    private Result result = Result.DEFAULT;

    public MobDespawnEvent(Mob entity, ServerLevel level) {
        this.entity = entity;
        this.level = level;
    }

    public Mob getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
