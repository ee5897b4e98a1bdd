// Stand-in for brigadier's CommandContext: the source and the input of a running command.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput) {
}
