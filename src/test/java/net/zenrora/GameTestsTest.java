/*
 * Runs the mod's game tests once in a separate server process and checks the totals line. It also
 * checks that no migration temp folder is left in the given temp directory. Each PASS or FAIL line
 * of the output then becomes its own dynamic test, so a failure is reported under its test id.
 */
package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the mod's game tests, run by the stand-in game-test server, one dynamic test each. */
class GameTestsTest {
    /**
     * MULTILINE makes ^ and $ match at each line of the whole output; group 1 is the verdict and
     * group 2 the test id up to the first whitespace.
     */
    private static final Pattern LINE = Pattern.compile("^(PASS|FAIL) (custom_raids:\\S+) .*$", Pattern.MULTILINE);

    @TestFactory
    Stream<DynamicTest> everyGameTestPasses(@TempDir Path tmpDir) throws Exception {
        String out = StandInServer.gameTests(tmpDir);
        assertTrue(out.contains("19 passed, 0 failed"), out);
        // The migration test's temporary save folder is removed again.
        try (Stream<Path> left = Files.list(tmpDir)) {
            assertEquals(List.of(), left.filter(p -> p.getFileName().toString().startsWith("custom_raids_migration")).toList());
        }
        List<Outcome> results = LINE.matcher(out).results()
                .map(match -> new Outcome(match.group(1), match.group(2), match.group())).toList();
        // The count must agree with the totals line, so a result line the pattern fails to read is
        // caught here rather than silently dropped.
        assertEquals(19, results.size(), out);
        return results.stream().map(result -> DynamicTest.dynamicTest(result.id,
                () -> assertEquals("PASS", result.verdict, result.line)));
    }

    private record Outcome(String verdict, String id, String line) {
    }
}
