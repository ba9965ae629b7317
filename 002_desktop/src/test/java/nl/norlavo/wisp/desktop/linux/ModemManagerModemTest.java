package nl.norlavo.wisp.desktop.linux;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.norlavo.wisp.desktop.Modem;
import nl.norlavo.wisp.desktop.SpoolModem;

/**
 * Needs a private system bus with no ModemManager: run inside stubs/system-bus.sh. The test starts
 * the stand-in (stubs/modemmanager.py) itself, its other end a SpoolModem on the same folder.
 */
class ModemManagerModemTest {

    @TempDir Path spool;

    @Test
    void withoutModemManagerStartAndSendFail() {
        var modem = new ModemManagerModem();
        var e = assertThrows(IOException.class, () -> modem.start((from, text, at) -> {}));
        assertTrue(e.getMessage().startsWith("ModemManager isn't running"), e.getMessage());
        // send fails as well when start never succeeded, and close must still return afterwards.
        assertThrows(IOException.class, () -> modem.send("+31600000002", "hi", false));
        modem.close();
    }

    @Test
    void textsGoBothWaysAndReportsMatchTheirKeys() throws Exception {
        // Works whether the tests run from the module folder or from one level up.
        var stubs = Files.isDirectory(Path.of("stubs")) ? Path.of("stubs") : Path.of("../stubs");
        var standIn = new ProcessBuilder(stubs.resolve("modemmanager.py").toString(), "+31600000001",
                spool.toString()).inheritIO().start();
        var mm = new ModemManagerModem();
        var other = new SpoolModem(spool, "+31600000002");
        try {
            assertEquals(0, new ProcessBuilder("gdbus", "wait", "--system", "--timeout", "10",
                    "org.freedesktop.ModemManager1").start().waitFor());
            BlockingQueue<String> atMm = new LinkedBlockingQueue<>(), atOther = new LinkedBlockingQueue<>();
            // Only the first text is refused, and it is refused by throwing.
            var refuse = new AtomicBoolean(true);
            mm.start(new Modem.Listener() {
                public void onSms(String from, String text, long at) throws Exception {
                    if (refuse.getAndSet(false)) {
                        atMm.add("refused " + text);
                        throw new Exception("disk full");
                    }
                    // The timestamp is left out while it is within 10 s of now, so a wrong one
                    // shows up in the expected string.
                    atMm.add(from + " " + text + (Math.abs(at - System.currentTimeMillis()) < 10_000 ? "" : " at " + at));
                }

                public void onDeliveryReport(String key, int status) {
                    atMm.add(key + " " + status);
                }
            });
            // The other end reports status 64, which must come back unchanged.
            other.reportStatus = 64;
            other.start((from, text, at) -> atOther.add(from + " " + text));
            assertTrue(mm.describe().startsWith("ModemManager: Stand-in"), mm.describe());

            // The report names the number as written the other way round; the key still matches.
            var sent = mm.send("0600000002", "hé there", true);
            assertEquals("+31600000001 hé there", atOther.poll(10, SECONDS));
            assertEquals(sent.keys.get(0) + " 64", atMm.poll(10, SECONDS));

            // A refused text stays on the modem and is handed off again when the next one comes;
            // a text longer than one SMS is handed off whole, once its last part has come.
            other.send("+31600000001", "one");
            assertEquals("refused one", atMm.poll(10, SECONDS));
            // 200 characters, more than one SMS, so the text arrives in parts.
            String two = "two ".repeat(50);
            other.send("+31600000001", two);
            // The refused "one" is handed off before "two".
            assertEquals("+31600000002 one", atMm.poll(10, SECONDS));
            assertEquals("+31600000002 " + two, atMm.poll(10, SECONDS));

            // Everything handed off, sent or reported is gone from the modem.
            try (var bus = DBusConnectionBuilder.forSystemBus().withShared(false).build()) {
                var list = bus.getRemoteObject("org.freedesktop.ModemManager1",
                        "/org/freedesktop/ModemManager1/Modem/0", ModemManagerModem.Messaging.class);
                // Waits up to 5 s for the deletes to land.
                for (int i = 0; i < 50 && !list.List().isEmpty(); i++) Thread.sleep(100);
                assertEquals(0, list.List().size());
            }
        } finally {
            mm.close();
            other.close();
            standIn.destroy();
            standIn.waitFor();
        }
    }
}
