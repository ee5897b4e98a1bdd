// Stand-in for the game's CommandSourceStack: who runs a command (the console or a player) and where its answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** {@code player} is null for the console. */
public record CommandSourceStack(MinecraftServer getServer, ServerPlayer getPlayer, int permissionLevel) {

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return getPlayer;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (getPlayer == null) {
            System.out.println(message.getString());
        } else {
            getPlayer.displayClientMessage(message, false);
        }
    }
}
