package net.zenrora.horde;

/** A potion effect from config. */
public record EffectSpec(String effectId, int durationTicks, int amplifier) {

    /**
     * Upper limits for a configured effect's duration and amplifier.
     */
    public static final int MAX_DURATION_TICKS = 1_000_000;
    public static final int MAX_AMPLIFIER = 255;
}
