// Stand-in for the game's CompoundTag: string-keyed tags in insertion order, with typed getters and setters.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps its keys in insertion order, so the saved order and toString follow the order of the puts;
 * the game's CompoundTag holds them in a hash map.
 */
public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public Tag encode(CompoundTag value) {
            return value;
        }

        public CompoundTag decode(Tag tag) {
            // Any tag that is not a compound makes this cast throw ClassCastException, where the
            // game's codec reports a decoding error instead of throwing.
            return (CompoundTag) tag;
        }
    };

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumericTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new NumericTag((byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int getIntOr(String key, int fallback) {
        return get(key) instanceof NumericTag numeric ? numeric.value().intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return get(key) instanceof NumericTag numeric ? numeric.value().longValue() : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return get(key) instanceof NumericTag numeric ? numeric.value().doubleValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key) instanceof NumericTag numeric ? numeric.value().doubleValue() != 0 : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return get(key) instanceof StringTag string ? string.value() : fallback;
    }

    public ListTag getListOrEmpty(String key) {
        return get(key) instanceof ListTag list ? list : new ListTag();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    public int hashCode() {
        return tags.hashCode();
    }

    public String toString() {
        return tags.entrySet().stream()
                .map(entry -> (entry.getKey().matches("[\\w.+-]+") ? entry.getKey() : '"' + entry.getKey() + '"') + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
