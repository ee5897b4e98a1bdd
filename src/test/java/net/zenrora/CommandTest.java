/*
 * Drives /zenrora start, stop and status through the server console, checking the replies on
 * success and for each refused case. Every console call starts a new server process on the same
 * temporary game directory, so the config file written by the earlier runs can be edited on disk
 * before the last run reads it.
 */
package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: /zenrora start, stop and status, and who may run them. */
class CommandTest {

    @Test
    void startStopStatusAndRefusals(@TempDir Path gameDir) throws Exception {
        // Alex is made an operator before he runs start himself; the later status and stop lines
        // come from the console, not from a player.
        String out = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "as Alex zenrora start",
                "zenrora status", "zenrora stop", "zenrora status", "zenrora stop", "stop");
        assertTrue(out.contains("[to Alex] Started raid #1: Zombie Raid, 20 mobs."), out);
        assertTrue(out.contains(" #1 [ACTIVE] Zombie Raid at 0, 64, 0: 20/20 remaining, 0 viewer(s)"), out);
        // The second stop finds no raid left, so it reports 0, and status between the two stops
        // already shows 0 raids.
        assertTrue(out.contains("Stopped 1 raid(s).\nNight 0, next raid night 0, 0 raid(s).\nStopped 0 raid(s)."), out);

        // Refusals: a player who is not op, the console, another dimension, no enabled pool.
        out = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "join Bob 5 5",
                "as Bob zenrora start", "zenrora start", "tp Alex the_nether", "as Alex zenrora start",
                "zenrora status", "stop");
        assertTrue(out.contains("[to Bob] Unknown or incomplete command: zenrora start"), out);
        // The console has no player to start a raid at, so start is refused; the leading newline
        // checks that this reply is not addressed to a player.
        assertTrue(out.contains("\nA player is required to run this command here"), out);
        assertTrue(out.contains("[to Alex] Raids only happen in the overworld."), out);
        assertTrue(out.contains("Night 0, next raid night 0, 0 raid(s)."), out);

        Path config = gameDir.resolve("config/custom_raids-common.toml");
        // Matching the tab in front of the key changes only indented enabled entries, not an
        // unindented one; start must then give the no-valid-pools refusal and start nothing.
        Files.writeString(config, Files.readString(config).replace("\tenabled = true", "\tenabled = false"));
        out = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "as Alex zenrora start", "stop");
        assertTrue(out.contains("[to Alex] No valid raid pools are configured."), out);
        assertFalse(out.contains("Started raid"), out);
    }
}
