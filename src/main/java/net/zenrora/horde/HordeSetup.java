package net.zenrora.horde;

import net.zenrora.horde.gametest.HordeGameTests;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Centralizes the bus wiring: configuration, game tests and the game event
 * handlers of {@link HordeEvents}.
 */
public final class HordeSetup {
    private HordeSetup() {
    }

    /**
     * Registers the common configuration and the mod/game bus handlers.
     *
     * @param modEventBus the mod-specific event bus
     * @param modContainer the owning mod container
     */
    public static void init(IEventBus modEventBus, ModContainer modContainer) {
        // COMMON config: the same file applies on both client and server.
        modContainer.registerConfig(ModConfig.Type.COMMON, HordeConfig.SPEC);
        modEventBus.addListener(HordeConfig::onConfigLoading);
        modEventBus.addListener(HordeConfig::onConfigReloading);

        // Game tests for the raid lifecycle.
        HordeGameTests.register(modEventBus);

        // Registering the class, not an instance, subscribes only its static handlers.
        NeoForge.EVENT_BUS.register(HordeEvents.class);
    }
}
