// Stand-in for the game's MobEffect: a kind of potion effect, known by its registry id.
package net.minecraft.world.effect;

public class MobEffect {
}
