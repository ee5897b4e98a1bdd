// Stand-in for NeoForge's CanPlayerSleepEvent: a player tries to sleep; a problem refuses it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class CanPlayerSleepEvent extends Event {
    private final ServerPlayer entity;
    private Player.BedSleepingProblem problem;

    /**
     * Unlike NeoForge, which keeps it for getPos, the bed position is dropped.
     */
    public CanPlayerSleepEvent(ServerPlayer entity, BlockPos pos, Player.BedSleepingProblem problem) {
        this.entity = entity;
        this.problem = problem;
    }

    public ServerPlayer getEntity() {
        return entity;
    }

    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
