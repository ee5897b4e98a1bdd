// Stand-in for the game's TestEnvironmentDefinition: the environment a game test runs in; all are alike here.
package net.minecraft.gametest.framework;

public interface TestEnvironmentDefinition {
}
