/*
 * Starts a small Python program that opens a pseudo-terminal, links its port at a path in the test
 * folder and plays a modem. It then opens AtModem on that path and checks what comes back from
 * sending and from reading stored texts. Each test hands the fake modem its answers as pairs of
 * command prefix and answer list. After each test AtModem is closed before the process is
 * destroyed.
 */
package nl.norlavo.wisp.desktop.at;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.norlavo.wisp.desktop.Modem;

/** AtModem on a pseudo-terminal, with a modem that answers as each test tells it. */
class AtModemTest {
    /**
     * Answers AT+CMGS with a bare "&gt;" and the PDU after it with message reference 7. Any other
     * command gets the answers given for the start of it, one per call with the last one kept,
     * or else OK.
     */
    private static final String MODEM = String.join("\n",
            "import os, pty, sys",
            "rules = dict(zip(sys.argv[2::2], (a.split('|') for a in sys.argv[3::2])))",
            "master, slave = pty.openpty()",
            "os.symlink(os.ttyname(slave), sys.argv[1])",
            "print('ready', flush=True)",
            "line = b''",
            "while True:",
            "    for c in os.read(master, 4096):",
            "        if c not in (13, 26):",
            "            line += bytes([c])",
            "            continue",
            "        text, line = line.decode().strip(), b''",
            "        if c == 26: reply = '\\n+CMGS: 7\\n\\nOK\\n'",
            "        elif text.startswith('AT+CMGS='): reply = '\\n>'",
            "        else:",
            "            queue = next((q for k, q in rules.items() if text.startswith(k)), ['OK'])",
            "            reply = '\\n' + (queue.pop(0) if len(queue) > 1 else queue[0]) + '\\n'",
            "        os.write(master, reply.replace('\\n', '\\r\\n').encode())");
    /** Stored texts from +31641600986: "How are you?" and "hellohello". */
    private static final String HOW = "07911326040000F0040B911346610089F6000020806291731480"
            + "0CC8F71D14969741F977FD07";
    private static final String HELLO = "07911326040000F0040B911346610089F6000020806291731480"
            + "0AE8329BFD4697D9EC37";

    @TempDir Path dir;
    private Process modem;
    private AtModem at;

    private AtModem start(Modem.Listener listener, String... rules) throws Exception {
        // Needs python3 on the path; the rules follow the port path as alternating command
        // prefixes and answers joined by a bar.
        List<String> cmd = new ArrayList<>(List.of("python3", "-c", MODEM, dir.resolve("port").toString()));
        cmd.addAll(List.of(rules));
        modem = new ProcessBuilder(cmd).start();
        // Blocks until the script prints ready, which it does only after the symlink exists, so
        // AtModem opens a port that is already there.
        assertEquals("ready", new BufferedReader(new InputStreamReader(modem.getInputStream())).readLine());
        at = new AtModem(dir.resolve("port").toString());
        at.start(listener);
        return at;
    }

    @AfterEach
    void stop() {
        if (at != null) at.close();
        if (modem != null) modem.destroy();
    }

    @Test
    void aBarePromptTakesTheText() throws Exception {
        var sent = start((from, text, when) -> {}).send("+46708251358", "hellohello", true);
        // The key pairs the number with reference 7, which the fake modem returns for every PDU
        // ended by Ctrl-Z.
        assertEquals(List.of(Modem.reportKey("+46708251358", 7)), sent.keys);
    }

    @Test
    void aTextInTheSlotOfOneWhoseDeleteFailedStillArrives() throws Exception {
        var texts = new LinkedBlockingQueue<String>();
        // The first listing holds HOW in slot 1 and its delete fails. The second listing holds
        // HELLO in that same slot 1, and later listings are empty. Both texts must still reach the
        // listener, in that order.
        start((from, text, when) -> texts.add(text),
                "AT+CMGL", "+CMGL: 1,0,,24\n" + HOW + "\n\nOK|+CMGL: 1,0,,22\n" + HELLO + "\n\nOK|OK",
                "AT+CMGD", "ERROR|OK");
        // Each poll waits up to 10 s, giving AtModem's listing loop time to reach the text.
        assertEquals("How are you?", texts.poll(10, TimeUnit.SECONDS));
        assertEquals("hellohello", texts.poll(10, TimeUnit.SECONDS));
    }
}
