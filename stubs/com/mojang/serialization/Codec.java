// Stand-in for the game's serialization Codec: turns a value into a tag and back; xmap maps it to another type.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);

    A decode(Tag tag);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> source = this;
        return new Codec<>() {
            public Tag encode(S value) {
                return source.encode(from.apply(value));
            }

            public S decode(Tag tag) {
                return to.apply(source.decode(tag));
            }
        };
    }
}
