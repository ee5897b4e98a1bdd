// Stand-in for the game's RegistryAccess: a marker the server hands to saved-data storages.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
