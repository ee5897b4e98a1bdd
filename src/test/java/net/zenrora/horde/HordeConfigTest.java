package net.zenrora.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: odd values in the config file are read the way the mod means them. */
class HordeConfigTest {

    @Test
    void oddPoolValuesFromTheFile(@TempDir Path configDir) throws Exception {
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
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("custom_raids", bus);
        container.registerConfig(ModConfig.Type.COMMON, HordeConfig.SPEC);
        bus.addListener(HordeConfig::onConfigLoading);
        container.loadConfigs(configDir);

        HordeSettings settings = HordeConfig.settings();
        // A numeric name is its text, a single effect string a one-entry list; mobs that are no list leave the
        // pool without valid mobs.
        assertEquals(1, settings.pools().size());
        HordePool pool = settings.pools().get(0);
        assertEquals(List.of("5", "5"), List.of(pool.name(), pool.displayName()));
        assertEquals(List.of(new EffectSpec("minecraft:haste", 1000, 0)), pool.victoryEffects());
        assertEquals(128, settings.groupRadius());
    }
}
