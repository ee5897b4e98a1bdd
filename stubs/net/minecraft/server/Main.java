// Stand-in for the game server's main class and NeoForge's loader: loads a mod, its config and registrations,
// loads the world, then runs the console (or the game tests with --gametest).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Main {
    private static final Logger LOGGER = LogManager.getLogger(Main.class);

    private final Path worldDir;
    private final ModContainer container;
    private final MinecraftServer server;
    private final Map<Identifier, FunctionGameTestInstance> tests;

    /** Loads the mod as the loader does, then the world. */
    private Main(Path gameDir, String modClassName) throws ReflectiveOperationException, IOException {
        // The game's loader finds mods by scanning mod files, while here one class is named on the
        // command line, must carry @Mod and needs a public constructor taking the mod bus and the
        // container; configs, registrations and game tests are then gathered in that order before
        // the world loads.
        Class<?> modClass = Class.forName(modClassName);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClassName + " is not a @Mod class");
        }
        LOGGER.info("Loading mod {}", mod.value());
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(mod.value(), modBus);
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        container.loadConfigs(gameDir.resolve("config"));
        modBus.post(new RegisterEvent());
        tests = modBus.post(new RegisterGameTestsEvent()).getTests();
        worldDir = gameDir.resolve("world");
        server = new MinecraftServer(worldDir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        loadWorld();
    }

    /** Arguments: the game dir, the mod class, and {@code --gametest} to run the game tests in a fresh game dir. */
    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO);
        List<String> positional = new ArrayList<>(Arrays.asList(args));
        boolean gameTests = positional.removeIf("--gametest"::equals);
        // An empty mode from the build comes as a blank or null argument.
        positional.removeIf(arg -> arg == null || arg.isBlank());
        if (positional.size() != 2) {
            System.err.println("usage: Main GAME_DIR MOD_CLASS [--gametest]");
            System.exit(2);
        }
        Path gameDir = gameTests ? Files.createTempDirectory("gametest") : Path.of(positional.get(0));
        Main host = new Main(gameDir, positional.get(1));
        if (gameTests) {
            List<GameTestServer.Result> results = GameTestServer.runTests(host.server, host.tests);
            long failed = results.stream().filter(result -> !result.passed()).count();
            System.out.println((results.size() - failed) + " passed, " + failed + " failed");
            System.exit(failed == 0 ? 0 : 1);
        }
        host.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Reads console lines until {@code stop} or the end of input; both save the world. */
    private void console(BufferedReader input) throws IOException {
        System.out.println("Done: type a console line, or stop");
        String line;
        // Unlike the game's console, which hands every line to the command dispatcher, each line
        // here is first matched against this class's own words, and only an unmatched first word
        // reaches the dispatcher as the console; a leading slash is dropped, and stop or the end
        // of input ends the loop and saves.
        while ((line = input.readLine()) != null) {
            line = line.strip();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                run(line, line.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        save();
        System.out.println("Stopped the server");
    }

    private void run(String line, String[] words) {
        ServerLevel overworld = server.overworld();
        switch (words[0]) {
            case "join" -> {
                String name = words[1];
                GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
                ServerPlayer player = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
                player.snapTo(coordinate(words, 2), ServerLevel.SEA_LEVEL, coordinate(words, 3), 0.0F, 0.0F);
                server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                        CommonListenerCookie.createInitial(profile, false));
                System.out.println(name + " joined the game");
            }
            case "leave" -> {
                server.getPlayerList().remove(player(words[1]));
                System.out.println(words[1] + " left the game");
            }
            case "op" -> {
                player(words[1]).setPermissionLevel(4);
                System.out.println("Made " + words[1] + " a server operator");
            }
            case "as" -> {
                ServerPlayer player = player(words[1]);
                server.getCommands().performPrefixedCommand(
                        new CommandSourceStack(server, player, player.getPermissionLevel()), line.split("\\s+", 3)[2]);
            }
            case "tp" -> {
                ServerPlayer player = player(words[1]);
                boolean dimension = words.length == 3;
                // Only the_nether names another level, and any other third word means the
                // overworld; a move between levels keeps x and z and puts the player at y 64.
                ServerLevel level = dimension ? server.getLevel(words[2].equals("the_nether") ? Level.NETHER : Level.OVERWORLD)
                        : player.level();
                player.teleportTo(level, dimension ? player.getX() : coordinate(words, 2), ServerLevel.SEA_LEVEL,
                        dimension ? player.getZ() : coordinate(words, 3), Set.of(), 0.0F, 0.0F, false);
                System.out.println("Teleported " + words[1]);
            }
            case "gamemode" -> {
                player(words[2]).setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
                System.out.println("Set " + words[2] + "'s game mode to " + words[1]);
            }
            case "kill" -> {
                if (words[1].equals("mobs")) {
                    List<Entity> mobs = overworld.getAllEntities().stream().filter(e -> e instanceof Mob).toList();
                    int count = words.length > 2 ? Math.min(Integer.parseInt(words[2]), mobs.size()) : mobs.size();
                    mobs.subList(0, count).forEach(mob -> mob.kill(overworld));
                    System.out.println("Killed " + count + " mob(s)");
                } else {
                    ServerPlayer player = player(words[1]);
                    player.kill(player.level());
                    System.out.println(words[1] + " died");
                }
            }
            case "respawn" -> {
                server.getPlayerList().respawn(player(words[1]));
                System.out.println(words[1] + " respawned");
            }
            case "sleep" -> {
                ServerPlayer player = player(words[1]);
                Player.BedSleepingProblem problem = NeoForge.EVENT_BUS.post(
                        new CanPlayerSleepEvent(player, player.blockPosition(), null)).getProblem();
                if (problem != null) {
                    player.displayClientMessage(problem.message(), true);
                } else {
                    player.startSleeping();
                    System.out.println(words[1] + " is sleeping");
                }
            }
            case "time" -> {
                long time = Long.parseLong(words[2]);
                server.getAllLevels().forEach(level -> level.setDayTime(time));
                System.out.println("Set the time to " + time);
            }
            case "tick" -> {
                int ticks = Integer.parseInt(words[1]);
                for (int i = 0; i < ticks; i++) {
                    server.tickServer();
                }
                System.out.println("Ran " + ticks + " tick(s), day time " + overworld.getDayTime());
            }
            case "difficulty" -> {
                server.setDifficulty(Difficulty.valueOf(words[1].toUpperCase(Locale.ROOT)));
                System.out.println("The difficulty is now " + words[1]);
            }
            case "show" -> show(player(words[1]));
            case "mobs" -> {
                List<Entity> mobs = overworld.getAllEntities().stream().filter(e -> e instanceof Mob).toList();
                for (Entity entity : mobs) {
                    Mob mob = (Mob) entity;
                    System.out.println(mob.getType() + " " + mob.getUUID() + " at " + position(mob) + " target="
                            + (mob.getTarget() instanceof Player p ? p.getName() : mob.getTarget()) + " " + mob.getPersistentData());
                }
                System.out.println(mobs.size() + " mob(s)");
            }
            case "reload" -> {
                container.reloadConfigs();
                System.out.println("Reloaded the config");
            }
            case "save" -> {
                save();
                System.out.println("Saved the world");
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    /** A block coordinate word, 0 when missing: the player stands in the middle of that block. */
    private static double coordinate(String[] words, int index) {
        return (words.length > index ? Integer.parseInt(words[index]) : 0) + 0.5;
    }

    private static String position(Entity entity) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", entity.getX(), entity.getY(), entity.getZ());
    }

    private void show(ServerPlayer player) {
        System.out.println(player.getName() + ": " + player.level().dimension().location() + " at " + position(player)
                + ", " + player.gameMode().name().toLowerCase(Locale.ROOT) + ", health " + player.getHealth()
                + (player.isSleeping() ? ", sleeping" : ", awake"));
        player.getActiveEffects().forEach(effect -> System.out.println("  effect " + effect));
        for (ServerBossEvent bar : player.bossBars()) {
            System.out.println(String.format(Locale.ROOT, "  bar %s (%.2f)", bar.getName().getString(), bar.getProgress()));
        }
    }

    /** Writes the dirty saved data, the clocks and the overworld's mobs. */
    private void save() {
        // Unlike the game, which keeps entities in region files apart from level.dat, this writes
        // one flat tag holding the clocks, the difficulty and the overworld's mobs, so nether
        // entities and players are not saved.
        ServerLevel overworld = server.overworld();
        overworld.getDataStorage().saveAndJoin();
        CompoundTag level = new CompoundTag();
        level.putLong("DayTime", overworld.getDayTime());
        level.putLong("GameTime", overworld.getGameTime());
        level.putString("Difficulty", server.getDifficulty().name());
        ListTag mobs = new ListTag();
        for (Entity entity : overworld.getAllEntities()) {
            if (entity instanceof Mob mob) {
                CompoundTag tag = new CompoundTag();
                tag.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())));
                tag.put("UUID", new IntArrayTag(UUIDUtil.uuidToIntArray(mob.getUUID())));
                tag.putDouble("X", mob.getX());
                tag.putDouble("Y", mob.getY());
                tag.putDouble("Z", mob.getZ());
                tag.put("Data", mob.getPersistentData().copy());
                mobs.add(tag);
            }
        }
        level.put("Mobs", mobs);
        try {
            NbtIo.write(level, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.error("Could not save the world", e);
        }
    }

    /** Restores the clocks, then the saved mobs join the overworld as if their chunk loaded. */
    private void loadWorld() throws IOException {
        // A saved id that is not a registered entity type skips that mob, and a UUID already in
        // the overworld or a cancelling join listener keeps it out.
        Path file = worldDir.resolve("level.dat");
        if (!Files.exists(file)) {
            return;
        }
        CompoundTag level = NbtIo.read(file);
        server.getAllLevels().forEach(l -> {
            l.setDayTime(level.getLongOr("DayTime", 0L));
            l.setGameTime(level.getLongOr("GameTime", 0L));
        });
        server.setDifficulty(Difficulty.valueOf(level.getStringOr("Difficulty", Difficulty.NORMAL.name())));
        ServerLevel overworld = server.overworld();
        for (Tag entry : level.getListOrEmpty("Mobs")) {
            CompoundTag tag = (CompoundTag) entry;
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(tag.getStringOr("id", "")));
            if (type.isEmpty()) {
                continue;
            }
            Entity entity = type.get().create(overworld, EntitySpawnReason.LOAD);
            entity.setUUID(UUIDUtil.uuidFromIntArray(((IntArrayTag) tag.get("UUID")).getAsIntArray()));
            entity.setPos(tag.getDoubleOr("X", 0), tag.getDoubleOr("Y", 0), tag.getDoubleOr("Z", 0));
            CompoundTag data = tag.getCompoundOrEmpty("Data");
            data.keySet().forEach(key -> entity.getPersistentData().put(key, data.get(key)));
            overworld.addFreshEntity(entity);
        }
    }
}
