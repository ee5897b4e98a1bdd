// Stand-in for the game's Attributes: the attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute FOLLOW_RANGE = new Attribute("minecraft:follow_range", 32.0);

    private Attributes() {
    }
}
