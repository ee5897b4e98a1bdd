// Stand-in for NeoForge's ModContainer: a loaded mod's id, its mod bus and its registered configs.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private Path configDir;

    public ModContainer(String modId, IEventBus modEventBus) {
        this.modId = modId;
        this.modEventBus = modEventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** Writes each missing config file with its defaults, reads each file and posts the Loading events. */
    public void loadConfigs(Path configDir) {
        this.configDir = configDir;
        for (ModConfig config : configs) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            modEventBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Reads each config file again and posts the Reloading events. */
    public void reloadConfigs() {
        for (ModConfig config : configs) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            modEventBus.post(new ModConfigEvent.Reloading(config));
        }
    }
}
