// Stand-in for NeoForge's SleepFinishedTimeEvent: everyone slept; the day time becomes the new time.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class SleepFinishedTimeEvent extends Event {
    private final ServerLevel level;
    private final long minTime;
    private long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        this.level = level;
        this.newTime = newTime;
        this.minTime = minTime;
    }

    public Level getLevel() {
        return level;
    }

    public long getNewTime() {
        return newTime;
    }

    /** Sets the new time; refused (false) when it lies before the current time. */
    public boolean setTimeAddition(long newTime) {
        if (newTime < minTime) {
            return false;
        }
        this.newTime = newTime;
        return true;
    }
}
