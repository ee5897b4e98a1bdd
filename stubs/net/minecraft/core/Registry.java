// Stand-in for the game's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keeps ids mapped to holders in registration order; the game's Registry is an interface, while
 * this is a concrete class.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder<T>> byId = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder<T> register(Identifier id, T value) {
        Holder<T> holder = new Holder<>(ResourceKey.create(key, id), value);
        // A second value under an existing id silently replaces the first here, where the game's
        // mapped registry throws on a duplicate key.
        byId.put(id, holder);
        return holder;
    }

    public Optional<Holder<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder::value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        return byId.entrySet().stream().filter(e -> e.getValue().value() == value)
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
