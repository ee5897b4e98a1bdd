/*
 * Checks, through whole server runs in a temporary game directory, that loading the mod makes its
 * commands and tick handler work. It also checks that the common config is written with defaults
 * and comments. When the file is edited, bad values are repaired or warned about, and the reload
 * command picks up later changes.
 */
package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: the loader constructs the mod, and its config file is written, read and reloaded. */
class LoadAndConfigTest {

    @Test
    void loadingRegistersCommandsAndTheTickHandler(@TempDir Path gameDir) throws Exception {
        String out = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "as Alex zenrora status",
                "zenrora status", "time set 12440", "tick 1", "zenrora status", "stop");
        assertTrue(out.contains("[to Alex] Night 0, next raid night 0, 0 raid(s)."), out);
        assertTrue(out.contains("\nNight 0, next raid night 0, 0 raid(s)."), out);
        // The game-bus tick handler evaluated the night and started a raid.
        assertTrue(out.contains("Night 0, next raid night 1, 1 raid(s)."), out);
    }

    @Test
    void configFileIsWrittenReadAndReloaded(@TempDir Path gameDir) throws Exception {
        // A run that only stops is enough to have the default config file written.
        StandInServer.console(gameDir, "stop");
        Path file = gameDir.resolve("config/custom_raids-common.toml");
        String written = Files.readString(file);
        for (String entry : new String[] {"enabled = true", "nights_between_raids = 1", "extra_player_factor = 0.3",
                "group_radius = 128", "zone_radius = 128", "first_spawn_tick = 13000", "dawn_tick = 23000",
                "spawn_window_ticks = 3000", "spawn_min_distance = 24", "spawn_max_distance = 40",
                "seek_interval_seconds = 10", "seek_duration_seconds = 3", "[[pools]]", "name = \"zombies\"",
                "#Master switch for night raids.", "#...for this many seconds."}) {
            assertTrue(written.contains(entry), entry);
        }

        // Two edits: a group radius the mod does not accept, and an extra mob entry with an
        // unregistered id appended to the zombies pool.
        Files.writeString(file, written.replace("group_radius = 128", "group_radius = 5")
                .replace("\"minecraft:zombie_villager=5\"]", "\"minecraft:zombie_villager=5\", \"minecraft:nothing_here=3\"]"));
        String out = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "tick 1", "as Alex zenrora start", "stop");
        assertTrue(out.contains("group_radius was corrected from 5 to its default, 128"), out);
        assertTrue(out.contains("pool 'zombies': unknown entity 'minecraft:nothing_here'"), out);
        assertTrue(out.contains("[to Alex] Started raid #1: Zombie Raid, 20 mobs."), out);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // number of occurrences; the bad entry must be warned about once in the whole run.
        assertEquals(1, out.split("unknown entity", -1).length - 1, "one warning for the pool problem");

        // The between step runs after the server has saved and while it waits for input, so the
        // display name is changed on disk before reload is typed.
        out = StandInServer.console(gameDir, List.of("join Alex 0 0", "op Alex", "as Alex zenrora stop"),
                () -> rewrite(file, "\"Zombie Raid\"", "\"Night Horde\""), List.of("reload", "as Alex zenrora start", "stop"));
        // The stopped raid was #1, so the raid started after the reload is numbered #2.
        assertTrue(out.contains("Started raid #2: Night Horde"), out);
    }

    /**
     * Wraps the IOException so the rewrite fits the Runnable that console runs between its two
     * batches of lines.
     */
    private static void rewrite(Path file, String from, String to) {
        try {
            Files.writeString(file, Files.readString(file).replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
