// Stand-in for the game's ServerPlayer: a connected player with its game mode, op level, messages and boss bars.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** The boss bars this player sees; kept in step by {@link ServerBossEvent}. */
    public Set<ServerBossEvent> bossBars() {
        return bossBars;
    }

    /** Shown in chat, or above the hotbar; printed on the console here. */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[to " + getName() + "] " + message.getString());
    }

    /** Moves the player, into another level when {@code level} is not its own. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot,
            boolean resetCamera) {
        snapTo(x, y, z, yRot, xRot);
        if (level != this.level) {
            level().removeEntity(this, Entity.RemovalReason.CHANGED_DIMENSION);
            setRemoved(null);
            this.level = level;
            level.addFreshEntity(this);
        }
        return true;
    }
}
