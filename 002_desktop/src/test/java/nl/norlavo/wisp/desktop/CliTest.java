/*
 * Runs the command line as a user would: each call to cli starts a fresh JVM on Cli with the
 * test's own class path and a per-test profile, with XDG_DATA_HOME pointed at a temporary
 * directory. The input is fed on standard input, and error output is merged with standard output,
 * so the returned text and the exit code are what the tests check. A fresh process is needed
 * because Cli writes to the process's own output and exits on errors.
 */
package nl.norlavo.wisp.desktop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line as a user runs it: Cli.main in its own process, since it writes to the
 * process's standard output and exits on errors, with the profiles under a temporary
 * XDG_DATA_HOME.
 */
class CliTest {
    @TempDir Path dir;
    /**
     * nanoTime in base 36 gives each test instance its own profile name.
     */
    final String profile = "cli" + Long.toString(System.nanoTime(), 36);
    /**
     * Set by each call to cli, so a test reads it right after the command it wants to check.
     */
    int exit;

    /** Runs one command with this input; returns what it printed. */
    String cli(String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", classPath(), Cli.class.getName(), "--profile", profile));
        cmd.addAll(List.of(args));
        // Errors are merged into the output so that refusal messages show up in the returned text.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("XDG_DATA_HOME", dir.toString());
        Process p = pb.start();
        // Standard input is closed once written, so a command that reads it sees the end.
        try (var in = p.getOutputStream()) { in.write(input.getBytes(UTF_8)); }
        // Output is read to the end before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        exit = p.waitFor();
        return out;
    }

    /** The test's own class path; the JUnit console launcher keeps it in a class loader. */
    static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // Walks up the class loader chain and adds each URLClassLoader's entries, because
        // java.class.path alone may not list every jar the test runs with.
        for (ClassLoader l = CliTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (var url : u.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        return cp.toString();
    }

    @Test
    void settingsAndCheckNumber() throws Exception {
        // mobile_only is refused, and the message lists the allowed values.
        assertTrue(cli("", "set", "numbers_rule", "mobile_only").contains("numbers_rule is one of"));
        // "(\+31" has an unclosed group, so the pattern is refused.
        assertTrue(cli("", "set", "numbers_custom", "(\\+31").startsWith("Not a valid pattern"));
        Path settings = dir.resolve("wisp").resolve(profile).resolve("wisp.properties");
        assertFalse(Files.exists(settings), "a refused value is never written");

        assertEquals("numbers_rule = nl_mobile", cli("", "set", "numbers_rule", "nl_mobile").trim());
        assertTrue(cli("", "check-number", "06 1234 5678").contains(": allowed"));
        assertTrue(cli("", "check-number", "020 123 4567").contains(": not allowed"));
    }

    @Test
    void initOnceAndRestoreRefusesAWrongWord() throws Exception {
        // init prints its words as lines like "1. word"; the group takes each word.
        Matcher m = Pattern.compile("\\d+\\. (\\S+)").matcher(cli("", "init"));
        List<String> words = new ArrayList<>();
        while (m.find()) words.add(m.group(1));
        assertEquals(24, words.size());
        assertTrue(cli("", "init").contains("There's already an identity in this profile."));

        // The sixth word is replaced with one that is not a valid word; restore reads the words
        // from standard input, must exit with 1 and report UNKNOWN_WORD.
        words.set(5, "zzzz");
        String out = cli(String.join(" ", words) + "\n", "restore");
        assertEquals(1, exit);
        assertTrue(out.contains("Hibbem: UNKNOWN_WORD") && !out.contains("Identity restored"), out);
    }
}
