/*
 * Mod entry point: the loader constructs this class with the mod event bus and container, and it
 * hands all raid setup to HordeSetup.init.
 */
package net.zenrora;

import net.zenrora.horde.HordeSetup;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(ZenroRaMod.MODID)
public class ZenroRaMod {

    public static final String MODID = "custom_raids";

    public ZenroRaMod(IEventBus modEventBus, ModContainer modContainer) {
        HordeSetup.init(modEventBus, modContainer);
    }
}
