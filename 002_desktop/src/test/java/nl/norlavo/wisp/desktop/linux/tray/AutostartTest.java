/*
 * Tests Autostart.set and isOn by running them in a child JVM whose XDG_CONFIG_HOME is a temporary
 * folder, then inspecting that folder. The test method checks that turning a profile on writes its
 * own entry, that turning another profile off leaves that entry alone, and that turning the first
 * profile off deletes it.
 */
package nl.norlavo.wisp.desktop.linux.tray;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutostartTest {

    /**
     * JUnit creates a fresh folder for each test; the child uses it as its config home.
     */
    @TempDir
    Path config;

    /**
     * Runs Autostart.set in a JVM of its own, the only way to give it another XDG_CONFIG_HOME,
     * as an app image that sets jpackage.app-path; returns what isOn said afterwards.
     */
    private String set(String profile, boolean on) throws Exception {
        // The locations of this test and of Autostart joined with ':', the Unix path separator.
        var cp = Path.of(AutostartTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + ":" + Path.of(Autostart.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The app path holds a space, so the Exec line checked below must quote it.
        var pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djpackage.app-path=/home/ann/My Apps/Hibbem/bin/Hibbem", "-cp", cp,
                AutostartTest.class.getName(), profile, String.valueOf(on)).redirectErrorStream(true);
        pb.environment().put("XDG_CONFIG_HOME", config.toString());
        var p = pb.start();
        // Reads to the end before waitFor, so the child cannot block on a full pipe.
        var out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /**
     * Child entry point: the arguments are the profile and the on flag, and the printed isOn value
     * is the parent's answer.
     */
    public static void main(String[] args) throws Exception {
        Autostart.set(args[0], Boolean.parseBoolean(args[1]));
        System.out.print(Autostart.isOn(args[0]));
    }

    @Test
    void writesReportsAndRemovesOneEntryPerProfile() throws Exception {
        assertEquals("true", set("work", true));
        // The file name carries the profile, so each profile has its own entry.
        var entry = config.resolve("autostart/hibbem-work.desktop");
        assertTrue(Files.readString(entry).contains(
                "\nExec=\"/home/ann/My Apps/Hibbem/bin/Hibbem\" --profile work --hidden\n"));
        // Turning off a profile that never had an entry reports false and leaves the other
        // profile's entry in place.
        assertEquals("false", set("home", false));
        assertTrue(Files.exists(entry));
        assertEquals("false", set("work", false));
        assertFalse(Files.exists(entry));
    }
}
