// Stand-in for the game's DataFixer: an empty marker; the stand-in upgrades no data.
package com.mojang.datafixers;

public interface DataFixer {
}
