package net.zenrora;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server with the mod in its own JVM, as the README's start command does. */
public final class StandInServer {
    private static final String SAVED = "Saved the world";

    private StandInServer() {
    }

    /** Feeds the console lines, then returns everything the server printed until it exited. */
    public static String console(Path gameDir, String... lines) throws IOException, InterruptedException {
        return console(gameDir, List.of(lines), null, List.of());
    }

    /**
     * Feeds {@code lines}, and once the server has run them (and saved), runs {@code between} while the server
     * waits, then feeds {@code more}.
     */
    public static String console(Path gameDir, List<String> lines, Runnable between, List<String> more)
            throws IOException, InterruptedException {
        Process process = start(List.of(), gameDir.toString(), ZenroRaMod.class.getName());
        StringBuilder output = new StringBuilder();
        try (Writer stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader stdout = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            write(stdin, lines);
            if (between != null) {
                write(stdin, List.of("save"));
                String line;
                while ((line = stdout.readLine()) != null && !line.equals(SAVED)) {
                    output.append(line).append('\n');
                }
                between.run();
                write(stdin, more);
            }
            stdin.close();
            stdout.lines().forEach(line -> output.append(line).append('\n'));
        }
        finish(process);
        return output.toString();
    }

    /** Runs the game tests in a fresh game dir, with {@code tmpDir} as the temporary folder; the output has one line a test and the totals. */
    public static String gameTests(Path tmpDir) throws IOException, InterruptedException {
        Process process = start(List.of("-Djava.io.tmpdir=" + tmpDir), "unused", ZenroRaMod.class.getName(), "--gametest");
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        finish(process);
        return output;
    }

    private static Process start(List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static void write(Writer stdin, List<String> lines) throws IOException {
        for (String line : lines) {
            stdin.write(line + "\n");
        }
        stdin.flush();
    }

    private static void finish(Process process) throws InterruptedException {
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
    }
}
