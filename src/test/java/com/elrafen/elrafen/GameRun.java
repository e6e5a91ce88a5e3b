/*
 * Launches the game in a child JVM, sends lines to its standard input, and lets the test wait for
 * texts in its output. A reader thread copies everything the child prints into one shared buffer,
 * and expect scans that buffer forward from a cursor. Texts therefore have to appear in the order
 * they are awaited. Build with server, client or the constructor, call send and expect as often as
 * needed, then call close once.
 */
package com.elrafen.elrafen;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game through the stand-in loader in a JVM of its own, as the README's command does,
 * and types lines into its console.
 */
final class GameRun {

    private final Process process;
    private final Writer console;
    private final Thread reader;
    /**
     * A StringBuffer because the reader thread appends to it while the test thread searches it,
     * and its methods are synchronized.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * The index just past the last text matched; expect never searches before it, so one printed
     * line cannot satisfy two waits.
     */
    private int checked;

    GameRun(String... args) throws IOException {
        // The child reuses this JVM's java binary and class path, and UTF-8 is forced so that
        // non-Latin output, such as Russian, reads back intact.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.standin.Launcher"));
        command.addAll(List.of(args));
        // Error output is merged in, so messages and stack traces can be awaited like any other
        // text.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) output.append(buffer, 0, n);
            } catch (IOException e) {
                // A read failure is appended to the output so that the failure message of a later
                // expect shows it.
                output.append(e);
            }
        });
        reader.start();
    }

    static GameRun server(Path world) throws IOException {
        return new GameRun("server", world.toString());
    }

    static GameRun client(Path world, String name, String language, int opLevel) throws IOException {
        return new GameRun("client", world.toString(), name, language, String.valueOf(opLevel));
    }

    GameRun send(String... lines) throws IOException {
        for (String line : lines) console.write(line + "\n");
        console.flush();
        return this;
    }

    /**
     * Waits until each text appears, in this order, after the texts waited for before.
     */
    GameRun expect(String... texts) throws InterruptedException {
        for (String text : texts) {
            long deadline = System.currentTimeMillis() + 20_000;
            int at;
            while ((at = output.indexOf(text, checked)) < 0) {
                if (System.currentTimeMillis() > deadline) fail("No '" + text + "' after position " + checked + " in:\n" + output);
                Thread.sleep(20);
            }
            // For example, with checked at 0 and "Done!" found at index 40, checked becomes 45, so
            // the next text must start at 45 or later.
            checked = at + text.length();
        }
        return this;
    }

    /**
     * Ends the input, which stops the game, and returns all that it printed.
     */
    String close() throws IOException, InterruptedException {
        console.close();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "did not stop:\n" + output);
        // Joining the reader after the process exits makes sure the buffer holds every character
        // before it is returned.
        reader.join();
        return output.toString();
    }
}
