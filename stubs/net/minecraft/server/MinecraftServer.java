// Stand-in for the game's server: an overworld and a nether, the player list, the commands and the tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import com.mojang.datafixers.DataFixer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final DataFixer fixerUpper = new DataFixer() { };
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private Difficulty difficulty = Difficulty.NORMAL;

    public MinecraftServer(Path worldDir) {
        overworld = new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data"));
        nether = new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1").resolve("data"));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return getAllLevels().stream().filter(level -> level.dimension() == dimension).findFirst().orElse(null);
    }

    public List<ServerLevel> getAllLevels() {
        return List.of(overworld, nether);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public Commands getCommands() {
        return commands;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** The console, with the highest permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /**
     * Takes no time budget and only ticks the two levels, unlike the game's tickServer, which
     * takes a BooleanSupplier and does far more each tick.
     */
    public void tickServer() {
        getAllLevels().forEach(ServerLevel::tick);
    }
}
