// Stand-in for NeoForge's RegisterEvent: posted on the mod bus so that entries reach their registries.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {

    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Identifier id, Supplier<? extends T> value) {
        BuiltInRegistries.registry(registryKey).register(id, value.get());
    }
}
