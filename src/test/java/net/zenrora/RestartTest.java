/*
 * Runs the server twice on one game directory. The first run starts a raid, lets it spawn three
 * mobs in 400 ticks, and stops. The second run checks that the raid and the same mobs are loaded
 * back, then kills the raid's mobs and expects the raid's bar to show it defeated.
 */
package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: raids and their mobs come back after a restart. */
class RestartTest {

    @Test
    void raidAndItsMobsSurviveARestart(@TempDir Path gameDir) throws Exception {
        String before = StandInServer.console(gameDir, "join Alex 0 0", "op Alex", "as Alex zenrora start",
                "tick 400", "mobs", "stop");
        // The 3000 ticks between the two kills match the default spawn window, so by the second
        // kill the horde's pacing has run its course.
        String after = StandInServer.console(gameDir, "join Alex 0 0", "zenrora status", "mobs",
                "kill mobs", "tick 3000", "kill mobs", "tick 1", "show Alex", "stop");
        List<String> mobs = mobLines(before);
        assertEquals(3, mobs.size(), before);
        assertTrue(mobs.stream().allMatch(line -> line.endsWith("{\"custom_raids:raid_id\":1}")), before);
        // Both lists are sorted, so the same mobs with the same data must return, in any listing
        // order.
        assertEquals(mobs, mobLines(after.substring(0, after.indexOf("Killed"))), after);
        assertTrue(after.contains(" #1 [ACTIVE] Zombie Raid at 0, 64, 0: 20/20 remaining"), after);
        assertTrue(after.contains("  bar Raid defeated! (0.00)"), after);
    }

    private static List<String> mobLines(String out) {
        return out.lines().filter(line -> line.startsWith("minecraft:zombie")).sorted().toList();
    }
}
