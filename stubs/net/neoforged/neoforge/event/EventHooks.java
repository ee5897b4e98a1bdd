// Stand-in for NeoForge's EventHooks: the hooks the mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

public final class EventHooks {
    private EventHooks() {
    }

    /** Finalizes a mob's spawn; the stand-in's mobs have no equipment or variants to roll, so there is nothing to do. */
    public static Object finalizeMobSpawn(Mob mob, ServerLevel level, DifficultyInstance difficulty,
            EntitySpawnReason reason, Object spawnData) {
        return spawnData;
    }
}
