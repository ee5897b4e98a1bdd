package net.zenrora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Job 14: the mod's game tests, run by the stand-in game-test server, one dynamic test each. */
class GameTestsTest {
    private static final Pattern LINE = Pattern.compile("^(PASS|FAIL) (custom_raids:\\S+) .*$", Pattern.MULTILINE);

    @TestFactory
    Stream<DynamicTest> everyGameTestPasses() throws Exception {
        String out = StandInServer.gameTests();
        assertTrue(out.contains("19 passed, 0 failed"), out);
        List<Outcome> results = LINE.matcher(out).results()
                .map(match -> new Outcome(match.group(1), match.group(2), match.group())).toList();
        assertEquals(19, results.size(), out);
        return results.stream().map(result -> DynamicTest.dynamicTest(result.id,
                () -> assertEquals("PASS", result.verdict, result.line)));
    }

    private record Outcome(String verdict, String id, String line) {
    }
}
