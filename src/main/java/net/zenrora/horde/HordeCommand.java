/*
 * Registers the /zenrora command with start, stop and status branches, open to sources with
 * gamemaster permission. start needs a player in the overworld and begins a raid on that player
 * through the overworld's manager. stop and status always act on the overworld manager, wherever
 * the source is. Each branch returns a count or a 0/1 result as the command result, so command
 * blocks and functions can test whether it did anything.
 */
package net.zenrora.horde;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Commands for testing and operating raids. */
public final class HordeCommand {

    private HordeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission is checked once at the root, so it covers all three subcommands.
        dispatcher.register(Commands.literal("zenrora")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start")
                        .executes(context -> start(context.getSource())))
                .then(Commands.literal("stop")
                        .executes(context -> stop(context.getSource())))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource()))));
    }

    private static int start(CommandSourceStack source) throws CommandSyntaxException {
        // Throws a command syntax error when the source is not a player, for example the server
        // console.
        var player = source.getPlayerOrException();
        if (player.level().dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("Raids only happen in the overworld."));
            return 0;
        }
        // A null raid is reported as no valid pools being configured.
        Horde horde = HordeManager.get(source.getServer()).startCommandHorde(player.level(), player);
        if (horde == null) {
            source.sendFailure(Component.literal("No valid raid pools are configured."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Started raid #" + horde.id()
                + ": " + horde.displayName() + ", " + horde.total() + " mobs."), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        // The number of cancelled raids becomes the result, so 0 means nothing was running.
        int stopped = HordeManager.get(overworld).cancelAll(overworld);
        source.sendSuccess(() -> Component.literal("Stopped " + stopped + " raid(s)."), false);
        return stopped;
    }

    private static int status(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        HordeManager manager = HordeManager.get(overworld);
        // Night number derived from the overworld's day time, shown next to the manager's next
        // raid night.
        long night = NightSchedule.night(overworld.getDayTime());
        source.sendSuccess(() -> Component.literal("Night " + night
                + ", next raid night " + manager.nextHordeNight()
                + ", " + manager.hordes().size() + " raid(s)."), false);
        for (Horde horde : manager.hordes()) {
            source.sendSuccess(() -> Component.literal(" #" + horde.id()
                    + " [" + horde.status() + "] " + horde.displayName()
                    + " at " + horde.center().toShortString()
                    + ": " + horde.remaining() + "/" + horde.total() + " remaining"
                    + ", " + horde.viewers().size() + " viewer(s)"), false);
        }
        // The result is the number of raids listed above.
        return manager.hordes().size();
    }
}
