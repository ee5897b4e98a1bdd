/*
 * Plays nights through the server console to check how players are grouped into raids. It also
 * checks that raid mobs stay when no player is near, that they lose their raid tag when peaceful
 * stops the raid, and how a nearby raid blocks sleeping.
 */
package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 8 and 9 as an operator drives them, where the game tests do not reach. */
class RaidConsoleTest {

    @Test
    void nightStartsOneRaidPerGroup(@TempDir Path gameDir) throws Exception {
        // Alex and Bea are 20 blocks apart, inside the 128 group radius, and Cid is 600 away, so
        // two raids start: the pair gets 20 + 20 × 0.3 = 26 mobs for its one extra player, Cid
        // alone the base 20.
        String out = StandInServer.console(gameDir, "join Alex 0 0", "join Bea 20 0", "join Cid 600 0",
                "time set 12441", "tick 1", "zenrora status", "stop");
        assertTrue(out.contains("Night 0, next raid night 1, 2 raid(s)."), out);
        // Either member of the pair may be where the group's raid is placed, so both positions are
        // accepted.
        assertTrue(out.contains("Zombie Raid at 20, 64, 0: 26/26 remaining")
                || out.contains("Zombie Raid at 0, 64, 0: 26/26 remaining"), out);
        assertTrue(out.contains("Zombie Raid at 600, 64, 0: 20/20 remaining"), out);
    }

    @Test
    void activeRaidMobsDoNotDespawnAndPeacefulStopsRaids(@TempDir Path gameDir) throws Exception {
        // After 1000 ticks Alex is moved 5000 blocks from the raid; 20 more ticks pass before the
        // mobs are listed.
        String out = StandInServer.console(gameDir, "join Alex 0 0", "time set 12441", "tick 1000",
                "tp Alex 5000 0", "tick 20", "mobs", "difficulty peaceful", "tick 1", "zenrora status", "mobs", "stop");
        // Cuts the output between the teleport reply and the difficulty reply, so these checks see
        // only the mobs listing taken in that span.
        String afterTeleport = out.substring(out.indexOf("Teleported Alex"), out.indexOf("The difficulty"));
        assertTrue(afterTeleport.contains("\"custom_raids:raid_id\":1"), out);
        // A listing of zero mobs would mean the raid's mobs despawned with no player near.
        assertFalse(afterTeleport.contains("\n0 mob(s)"), out);
        String afterPeaceful = out.substring(out.indexOf("The difficulty"));
        assertTrue(afterPeaceful.contains("Night 0, next raid night 1, 0 raid(s)."), out);
        assertFalse(afterPeaceful.contains("raid_id"), "the stopped raid's mobs are untagged: " + out);
    }

    @Test
    void raidWakesSleepersAndSleepSkipsNoTime(@TempDir Path gameDir) throws Exception {
        // 12400 plus 42 ticks passes 12441, where the night is evaluated, so a raid starts while
        // Alex is asleep.
        String out = StandInServer.console(gameDir, "join Alex 0 0", "time set 12400", "sleep Alex", "tick 42",
                "show Alex", "sleep Alex", "join Dan 5000 0", "tp Alex the_nether", "sleep Dan", "tick 100", "show Dan",
                "stop");
        assertTrue(out.contains("[to Alex] You may not rest now, there is a raid nearby\nRan 42 tick(s)"), out);
        assertTrue(out.contains("Alex: minecraft:overworld at 0.5, 64.0, 0.5, survival, health 20.0, awake"), out);
        // Alex was asleep before the 42 ticks ran, and the show line reports him awake, so the
        // raid woke him.
        assertTrue(out.contains("Alex is sleeping") && out.indexOf("Alex is sleeping") < out.indexOf("Ran 42"), out);
        // Alex's second attempt is refused at once, before Dan joins; moving Alex to the nether
        // then leaves Dan as the only overworld player.
        assertTrue(out.contains("\n[to Alex] You may not rest now, there is a raid nearby\nDan joined"), out);
        // Dan, outside the zone, slept through with every living player of the overworld: no time was skipped.
        assertTrue(out.contains("Dan is sleeping\nRan 100 tick(s), day time 12542"), out);
        // 12542 is 12442 plus the 100 ticks, so time ran normally and was not skipped.
        assertTrue(out.contains("Dan: minecraft:overworld at 5000.5, 64.0, 0.5, survival, health 20.0, awake"), out);
    }
}
