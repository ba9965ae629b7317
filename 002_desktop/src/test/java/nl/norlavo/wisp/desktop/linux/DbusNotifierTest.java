package nl.norlavo.wisp.desktop.linux;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Needs a session bus with a notification server: run inside stubs/desktop-session.sh. */
class DbusNotifierTest {

    @Test
    void notifyReachesTheBusWithTitleAndCutBody() throws Exception {
        var monitor = new ProcessBuilder("dbus-monitor", "--session",
                "type='method_call',interface='org.freedesktop.Notifications',member='Notify'").start();
        // Not closed but ended: a reader stuck in readLine would block close().
        var lines = new BufferedReader(new InputStreamReader(monitor.getInputStream(), StandardCharsets.UTF_8));
        try {
            var seen = new StringBuilder();
            // The body runs on its own thread, so a readLine that never returns fails the test
            // after 10 s.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                // dbus-monitor is listening once it has given up its name.
                while (!lines.readLine().contains("member=NameLost")) {}
                // 250 characters, to be cut to 199 and an ellipsis.
                new DbusNotifier(null).show("Ann", "x".repeat(250));
                // Up to the last argument, the display time.
                for (String l; !(l = lines.readLine().trim()).startsWith("int32"); ) seen.append(l).append('\n');
            });
            // Title and body must come as two string arguments, one right after the other.
            assertTrue(seen.toString().contains("string \"Ann\"\nstring \"" + "x".repeat(199) + "…\"\n"), seen.toString());
        } finally {
            // Ending the process ends its stream, which frees any reader still blocked.
            monitor.destroy();
        }
    }
}
