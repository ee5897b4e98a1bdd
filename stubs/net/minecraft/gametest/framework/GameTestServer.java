// Stand-in for the game's game-test server: runs registered game tests one after another on the overworld.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Runs the tests one at a time in its own loop, each at a spaced origin at sea level, and ticks
 * the server until the helper succeeds or maxTicks runs out; the game's GameTestServer is itself a
 * server subclass, not a static runner.
 */
public final class GameTestServer {
    /** Blocks between the origins of two tests, so each starts on a fresh spot. */
    private static final int SPACING = 1000;

    /** How one test ended; {@code reason} is null for a pass. */
    public record Result(Identifier id, int ticks, String reason) {
        public boolean passed() {
            return reason == null;
        }
    }

    private GameTestServer() {
    }

    /** Runs each test and prints one line for it. */
    public static List<Result> runTests(MinecraftServer server, Map<Identifier, FunctionGameTestInstance> tests) {
        List<Result> results = new ArrayList<>();
        int index = 0;
        for (var entry : tests.entrySet()) {
            BlockPos origin = new BlockPos(SPACING * ++index, ServerLevel.SEA_LEVEL, 0);
            Result result = run(server, entry.getKey(), entry.getValue(), origin);
            System.out.println((result.passed() ? "PASS " : "FAIL ") + result.id() + " (" + result.ticks() + " ticks)"
                    + (result.passed() ? "" : ": " + result.reason()));
            results.add(result);
        }
        return results;
    }

    private static Result run(MinecraftServer server, Identifier id, FunctionGameTestInstance test, BlockPos origin) {
        Consumer<GameTestHelper> function = BuiltInRegistries.TEST_FUNCTION.getOptional(test.function().location()).orElse(null);
        if (function == null) {
            return new Result(id, 0, "no test function " + test.function().location());
        }
        // The test's structure, environment and setup ticks go unused, so the function runs at
        // once on the bare overworld; the game first places the structure and waits out the setup
        // ticks.
        GameTestHelper helper = new GameTestHelper(server.overworld(), origin);
        int ticks = 0;
        try {
            function.accept(helper);
            while (!helper.hasSucceeded()) {
                if (ticks >= test.info().maxTicks()) {
                    return new Result(id, ticks, "timed out: " + (helper.sequence() == null
                            ? "the test did not succeed" : helper.sequence().lastFailure()));
                }
                server.tickServer();
                ticks++;
                if (helper.sequence() != null) {
                    helper.sequence().tick();
                }
            }
            return new Result(id, ticks, null);
        } catch (RuntimeException e) {
            return new Result(id, ticks, e instanceof GameTestAssertException ? e.getMessage() : e.toString());
        }
    }
}
