/*
 * Tests that TopBarIcon.start gives null while there is no watcher, and still null with a watcher
 * but no registered host. Once a host is registered it gives an icon, and calls on the icon's
 * D-Bus objects reach the Actions. The test starts a private dbus-daemon and points both this JVM
 * and every child process at it. It then brings up the watcher and registers the host one step at
 * a time.
 */
package nl.norlavo.wisp.desktop.linux.tray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;
import org.junit.jupiter.api.Test;

/**
 * On a session bus of its own, with Debian's status-notifier-watcher
 * (haskell-status-notifier-item-utils) as the watcher and a host name registered by hand.
 */
class TopBarIconTest {

    /**
     * Used both as the watcher's bus name and as its interface name.
     */
    private static final String WATCHER = "org.kde.StatusNotifierWatcher";
    /**
     * Set from the daemon's first output line; run passes it to every child process.
     */
    private String address;

    private Process run(String... command) throws Exception {
        var pb = new ProcessBuilder(command).inheritIO();
        pb.environment().put("DBUS_SESSION_BUS_ADDRESS", address);
        return pb.start();
    }

    @Test
    void showsOnlyWithAHostAndItsClicksReachTheActions() throws Exception {
        // With --print-address=1 the new bus writes its address as the first line on stdout.
        var daemon = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start();
        address = new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
        // dbus-java looks for the session bus in this property before the environment.
        System.setProperty("DBUS_SESSION_BUS_ADDRESS", address);
        Process watcher = null;
        // Records the actions in the order they ran, in a thread-safe queue.
        var done = new LinkedBlockingQueue<String>();
        var actions = new TopBarIcon.Actions() {
            public void open() { done.add("open"); }
            public void quit() { done.add("quit"); }
        };
        try {
            // No watcher on the bus yet, so start gives null.
            assertNull(TopBarIcon.start(actions));
            watcher = run("status-notifier-watcher");
            // gdbus wait exits 0 once the watcher owns its name, so the next steps do not race its
            // start-up.
            assertEquals(0, run("gdbus", "wait", "--session", "--timeout", "10", WATCHER).waitFor());
            // A watcher alone is not enough: with no host registered, start still gives null.
            assertNull(TopBarIcon.start(actions));
            // Registers a host name by hand through the watcher's own method.
            assertEquals(0, run("gdbus", "call", "--session", "-d", WATCHER, "-o", "/StatusNotifierWatcher", "-m",
                    WATCHER + ".RegisterStatusNotifierHost", "org.kde.StatusNotifierHost-test").waitFor());

            var icon = TopBarIcon.start(actions);
            // The item name expected for this process: its pid followed by -1.
            var name = "org.kde.StatusNotifierItem-" + ProcessHandle.current().pid() + "-1";
            try (var bus = DBusConnectionBuilder.forSessionBus().withShared(false).build()) {
                // The property can come back wrapped in a Variant, which the assertion below
                // unwraps.
                Object items = bus.getRemoteObject(WATCHER, "/StatusNotifierWatcher", Properties.class)
                        .Get(WATCHER, "RegisteredStatusNotifierItems");
                assertEquals(List.of(name), items instanceof Variant<?> v ? v.getValue() : items);
                // Activate on the item must run open.
                bus.getRemoteObject(name, "/StatusNotifierItem", TopBarIcon.Item.class).Activate(0, 0);
                // A clicked event on menu entry 2 must run quit.
                bus.getRemoteObject(name, "/MenuBar", TopBarIcon.Menu.class)
                        .Event(2, "clicked", new Variant<>(0), new UInt32(0));
            }
            assertEquals(List.of("open", "quit"), List.copyOf(done));
            icon.close();
        } finally {
            // Cleared so later tests in this JVM do not look for the private bus, which is
            // destroyed just below.
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS");
            if (watcher != null) watcher.destroy();
            daemon.destroy();
        }
    }
}
