/*
 * Loads the mod's common config through a hand-built NeoForge mod container, without a server. One
 * test checks what the settings become when the file holds odd values. The other checks that a
 * reload arriving while the settings are being rebuilt is not lost. It uses a log appender as a
 * gate: the rebuild thread pauses at its first warning, a reload starts on another thread and runs
 * until it blocks, and only then does the rebuild go on.
 */
package net.zenrora.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: odd values in the config file are read the way the mod means them. */
class HordeConfigTest {

    @Test
    void oddPoolValuesFromTheFile(@TempDir Path configDir) throws Exception {
        // The first pool has a number for its name and one string for victory_effects; the second
        // gives mobs as a plain string instead of a list.
        Files.writeString(configDir.resolve("custom_raids-common.toml"), """
                [[pools]]
                name = 5
                weight = 1
                victory_effects = "minecraft:haste=1000"
                mobs = ["minecraft:zombie=1"]
                [[pools]]
                name = "flat"
                weight = 1
                mobs = "minecraft:zombie=1"
                """);
        loadConfig(configDir);

        HordeSettings settings = HordeConfig.settings();
        // A numeric name is its text, a single effect string a one-entry list; mobs that are no list leave the
        // pool without valid mobs.
        assertEquals(1, settings.pools().size());
        HordePool pool = settings.pools().get(0);
        // With no display_name in the file, the display name is the name.
        assertEquals(List.of("5", "5"), List.of(pool.name(), pool.displayName()));
        // An effect entry without a ':level' part gets level 0.
        assertEquals(List.of(new EffectSpec("minecraft:haste", 1000, 0)), pool.victoryEffects());
        // Keys absent from the file keep their defaults, here a group radius of 128.
        assertEquals(128, settings.groupRadius());
    }

    @Test
    void reloadDuringARebuildIsNotLost(@TempDir Path configDir) throws Exception {
        Path file = configDir.resolve("custom_raids-common.toml");
        // The unknown entity makes the rebuild log a warning, which the appender below uses as its
        // pause point.
        String pool = """
                [[pools]]
                name = "zombies"
                display_name = "%s"
                weight = 1
                mobs = ["minecraft:zombie=1", "minecraft:nothing_here=1"]
                """;
        Files.writeString(file, pool.formatted("Old"));
        ModContainer container = loadConfig(configDir);

        // The rebuild is held at its first warning, after it has read the old values and before it stores them.
        CountDownLatch read = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Logger logger = (Logger) LogManager.getLogger(HordeConfig.class);
        // Only the thread named rebuild is held; warnings logged by any other thread pass straight
        // through.
        AbstractAppender hold = new AbstractAppender("hold", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (Thread.currentThread().getName().equals("rebuild")) {
                    read.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        hold.start();
        logger.addAppender(hold);
        // At WARN level the rebuild's warning reaches the appender.
        logger.setLevel(Level.WARN);
        // settings() runs on a thread named rebuild, so the appender can tell it from the reload
        // thread.
        Thread rebuild = new Thread(HordeConfig::settings, "rebuild");
        rebuild.start();
        // Returns once the rebuild has read the Old values and is held in the appender.
        read.await();
        Files.writeString(file, pool.formatted("New"));
        Thread reload = new Thread(container::reloadConfigs);
        reload.start();
        // Spins until the reload is blocked, waiting on a lock the held rebuild keeps, or has
        // already finished; only then is the rebuild let go, so the two calls overlap.
        while (reload.getState() != Thread.State.BLOCKED && reload.getState() != Thread.State.TERMINATED) {
            Thread.onSpinWait();
        }
        release.countDown();
        rebuild.join();
        reload.join();
        logger.removeAppender(hold);

        // The reload came after the rebuild read Old, so New here shows the rebuild did not leave
        // its stale values in place.
        assertEquals("New", HordeConfig.settings().pools().get(0).displayName());
    }

    /** Registers the config as the mod's setup does, with both config listeners, and loads it from {@code configDir}. */
    private static ModContainer loadConfig(Path configDir) {
        // A new bus for each call keeps each test's config listeners apart.
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("custom_raids", bus);
        container.registerConfig(ModConfig.Type.COMMON, HordeConfig.SPEC);
        bus.addListener(HordeConfig::onConfigLoading);
        bus.addListener(HordeConfig::onConfigReloading);
        // Reads the file from configDir, firing the loading event that the listener above
        // receives.
        container.loadConfigs(configDir);
        return container;
    }
}
