// Stand-in for the game's Component: chat text, either literal or a key with its fallback format.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;

/** {@code key} is null for literal text; {@code text} is the literal text or the fallback format. */
public record Component(String key, String text, List<Object> args) {

    public static Component literal(String text) {
        return new Component(null, text, List.of());
    }

    public static Component empty() {
        return literal("");
    }

    /** No language files here: the fallback, with {@code %s} filled by the arguments, is the text. */
    public static Component translatableWithFallback(String key, String fallback, Object... args) {
        return new Component(key, fallback, List.of(args));
    }

    public String getString() {
        return String.format(text, args.stream()
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg)).toArray());
    }

    @Override
    public String toString() {
        return getString() + (key == null ? "" : " " + key + Arrays.toString(args.toArray()));
    }
}
