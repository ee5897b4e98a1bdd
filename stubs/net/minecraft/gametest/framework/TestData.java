// Stand-in for the game's TestData: a game test's environment, structure, tick budget and flags.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public record TestData(Holder<TestEnvironmentDefinition> environment, Identifier structure, int maxTicks,
        int setupTicks, boolean required) {
}
