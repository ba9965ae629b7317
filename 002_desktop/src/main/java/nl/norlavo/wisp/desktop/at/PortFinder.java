package nl.norlavo.wisp.desktop.at;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norlavo.wisp.desktop.Backends;
import nl.norlavo.wisp.desktop.windows.PowerShell;

/**
 * Finds the serial ports a modem exposes, and works out which of them answers the SMS-AT
 * command set.
 *
 * Two stages: list() is cheap metadata (names), find() actually opens each candidate and talks
 * to it.
 */
public final class PortFinder {

    private PortFinder() {}

    /** A port, and whatever we could learn about it without opening it. */
    public static final class Port {
        public final String port;   // "COM9", "/dev/ttyUSB3"
        public final String name;   // what the OS calls it; "" if we don't know
        public Port(String port, String name) {
            this.port = port;
            this.name = name == null ? "" : name;
        }
        @Override public String toString() {
            return name.isEmpty() ? port : port + " — " + name;
        }
    }

    public static final class Result {
        public final Port port;
        public final boolean sms;      // true: we sent it an SMS list command and it played
        public final String detail;    // one line: what answered, or why not
        final int score;               // how much it looked like a modem before we asked
        Result(Port port, boolean sms, String detail, int score) {
            this.port = port;
            this.sms = sms;
            this.detail = detail;
            this.score = score;
        }
        @Override public String toString() {
            return port + " · " + detail;
        }
    }

    // --- listing --------------------------------------------------------------------------

    public static List<Port> list() {
        return Backends.isWindows() ? listWindows() : listLinux();
    }

    /**
     * The COM ports, and what they are, from the PnP tree and the POTS modems. Falls back to
     * plain names COM1..COM32 when nothing could be asked.
     */
    private static List<Port> listWindows() {
        // Two questions, one PowerShell: every COM port the PnP tree knows about, and every
        // modem with the COM port it is attached to. Sent UTF-16LE base64 so nothing needs quoting.
        String script = "Get-CimInstance Win32_PnPEntity | " +
                "Where-Object { $_.Name -match '\\(COM\\d+\\)' } | " +
                "ForEach-Object { $_.Name };" +
                "Get-CimInstance Win32_POTSModem | ForEach-Object { $_.AttachedTo + '|' + $_.Name }";
        try {
            Process p = new ProcessBuilder(PowerShell.path(),
                    "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                    "-EncodedCommand",
                    Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)))
                    .redirectErrorStream(true).start();
            // Closing stdin at once tells PowerShell no input will follow, so it runs the encoded
            // command instead of waiting for more.
            p.getOutputStream().close();
            // Read all output before waiting, so a full pipe can't block PowerShell; with the
            // error stream merged in, errors arrive here as lines no pattern matches.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The result of the wait is not checked: a slow process still has its output parsed,
            // and a run that yields no ports falls back to COM1..COM32.
            p.waitFor(20, TimeUnit.SECONDS);
            List<Port> ports = parseWindows(out);
            if (!ports.isEmpty()) return ports;
        } catch (Exception ignored) {
            // Fall back to plain port names.
        }
        List<Port> bare = new ArrayList<>();
        for (int i = 1; i <= 32; i++) bare.add(new Port("COM" + i, ""));
        return bare;
    }

    /**
     * One port per COM name. A line "COM9|name" comes from a POTS modem; a line "name (COM9)"
     * from the PnP tree. When both name the same port, the longer name wins.
     */
    static List<Port> parseWindows(String output) {
        LinkedHashMap<String, String> byPort = new LinkedHashMap<>();
        Pattern pnp = Pattern.compile("^(.*?)\\s*\\((COM\\d+)\\)\\s*$");
        Pattern pots = Pattern.compile("^(COM\\d+)\\|(.*)$");
        for (String raw : output.split("\\R")) {
            String line = raw.trim();
            Matcher m;
            // POTS lines are tested first, so a line that fits both patterns counts as a modem
            // line.
            if ((m = pots.matcher(line)).matches()) {
                String desc = m.group(2).trim();
                // Keys are upper-cased so "com9" and "COM9" merge into one port; insertion order
                // keeps the order PowerShell printed them in.
                byPort.merge(m.group(1).toUpperCase(Locale.ROOT), desc, PortFinder::longer);
                continue;
            }
            if ((m = pnp.matcher(line)).matches()) {
                byPort.merge(m.group(2).toUpperCase(Locale.ROOT), m.group(1).trim(), PortFinder::longer);
            }
        }
        List<Port> out = new ArrayList<>();
        for (Map.Entry<String, String> e : byPort.entrySet()) {
            out.add(new Port(e.getKey(), e.getValue()));
        }
        return out;
    }

    /** When two sources name the same COM port, keep the longer description. */
    private static String longer(String a, String b) {
        // On equal lengths the value already stored is kept, so the first source seen wins a tie.
        return b.length() > a.length() ? b : a;
    }

    /**
     * /dev/serial/by-id points at the stable, human names udev builds. Ports it doesn't cover
     * are added by their plain tty names.
     */
    private static List<Port> listLinux() {
        List<Port> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        File byId = new File("/dev/serial/by-id");
        File[] links = byId.listFiles();
        if (links != null) {
            // Sorting makes the listing order stable between runs, since listFiles gives no order.
            Arrays.sort(links);
            for (File l : links) {
                try {
                    // The link is resolved to its real path so a by-id port and the same tty from
                    // candidatePorts compare equal and aren't listed twice.
                    Path target = l.toPath().toRealPath();
                    out.add(new Port(target.toString(), linuxName(l.getName())));
                    seen.add(target.toString());
                } catch (IOException ignored) { }
            }
        }
        // Anything still around that by-id didn't cover.
        for (String p : Backends.candidatePorts()) {
            // A linear search on a list; fine for the handful of serial ports a machine has.
            if (!seen.contains(p)) out.add(new Port(p, ""));
        }
        return out;
    }

    /**
     * "usb-Quectel_Wireless_Solutions_Co.,Ltd._EG25-G_0203e47a-if01-port0"
     *   -> "Quectel Wireless Solutions Co.,Ltd. EG25-G (interface 1)"
     */
    static String linuxName(String byIdName) {
        String n = byIdName.replaceFirst("^usb-", "");
        String iface = "";
        // The "-port0" suffix is optional, so "…-if02" alone also yields " (interface 2)".
        Matcher m = Pattern.compile("-if(\\d+)(-port\\d+)?$").matcher(n);
        if (m.find()) {
            // parseInt drops leading zeros: "if01" becomes "interface 1".
            iface = " (interface " + Integer.parseInt(m.group(1)) + ")";
            n = n.substring(0, m.start());
        }
        // Only a run of six or more hex digits at the end is dropped, so a short model suffix such
        // as "_EG25" stays.
        n = n.replaceFirst("_[0-9A-Fa-f]{6,}$", "");   // the trailing serial
        return n.replace('_', ' ') + iface;
    }

    private static final String[] AT_HINTS = { "at port", "at interface", "at-port", "at command" };
    private static final String[] MODEM_HINTS = { "modem" };
    private static final String[] VENDORS = {
            "quectel", "fibocom", "sierra", "huawei", "telit", "u-blox", "ublox", "simcom",
            "zte", "foxconn", "t99w", "mediatek", "rolling wireless", "dell wireless",
            "lenovo", "intel xmm", "wwan", "lte", "4g", "5g" };
    private static final String[] NOT_AT = {
            "diagnostic", "dm port", " dm ", "qdloader", "download", "bluetooth", "debug", "diag" };
    private static final String[] GPS = { "nmea", "gps", "gnss" };

    /** Higher = more likely to be the AT/SMS port we want. -1 = do not open at all. */
    static int score(Port p) {
        // Padding with spaces lets " dm " match "dm" as a whole word at either end of the name.
        String n = " " + p.name.toLowerCase(Locale.ROOT) + " ";
        // Exclusions are checked before anything else, so a "Quectel diagnostic" port scores -1
        // despite the vendor hit.
        for (String bad : NOT_AT) if (n.contains(bad)) return -1;
        // A GPS port scores a fixed 1 whatever other hints it carries, so it ranks below any port
        // with a hint.
        for (String gps : GPS) if (n.contains(gps)) return 1;   // still tried, but last
        int s = 0;
        for (String h : AT_HINTS) if (n.contains(h)) s += 60;
        for (String h : MODEM_HINTS) if (n.contains(h)) s += 40;
        // The break adds the vendor bonus once, so "quectel lte" gets 20, not 40. Example:
        // "Quectel AT Port" scores 60 + 20 = 80.
        for (String v : VENDORS) if (n.contains(v)) { s += 20; break; }
        return s;
    }

    // --- finding --------------------------------------------------------------------------

    /** Try every candidate and report how it behaved. Blocks. */
    public static List<Result> find(List<Port> ports) {
        List<Port> ranked = new ArrayList<>(ports);
        ranked.removeIf(p -> score(p) < 0);
        // The sort is stable, so ports with equal scores keep their listing order.
        ranked.sort(Comparator.comparingInt(PortFinder::score).reversed());
        List<Result> results = new ArrayList<>();
        for (Port p : ranked) {
            Result r = checkWithTimeout(p, 6000);
            // Each port is tried in turn, so a full run can take six seconds per silent port.
            if (r != null) results.add(r);   // null = not there: not a port to mention
        }
        // SMS ports come first (false sorts before true), then higher scores within each group.
        results.sort(Comparator.comparing((Result r) -> !r.sms).thenComparing(r -> -r.score));
        return results;
    }

    /**
     * The port to use, if there's an obvious one: the only SMS port, or the SMS port that
     * scored strictly higher than the next. Null means: ask.
     */
    public static Result pick(List<Result> results) {
        List<Result> sms = new ArrayList<>();
        for (Result r : results) if (r.sms) sms.add(r);
        if (sms.size() == 1) return sms.get(0);
        // Relies on find's ordering: the first two SMS results are the two highest scores. A tie
        // means no pick.
        if (sms.size() > 1 && sms.get(0).score > sms.get(1).score) return sms.get(0);
        return null;
    }

    /** check(), but a port that never answers can hang the whole finder — bound it. */
    private static Result checkWithTimeout(Port p, long timeoutMs) {
        // The one-element array carries the result out of the lambda; join orders that write
        // before this read.
        Result[] out = new Result[1];
        Thread t = new Thread(() -> out[0] = check(p), "check-" + p.port);
        t.setDaemon(true);
        t.start();
        try {
            t.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A hung read can't be interrupted cleanly; leave the daemon thread and report it.
        if (t.isAlive()) return new Result(p, false, "no answer in time", score(p));
        // Null when check found no such port, which find then leaves out.
        return out[0];
    }

    /**
     * Why a port couldn't be opened, or null if it just wasn't there. A port held by another
     * program is reported as such, since it may work once that program lets go.
     */
    static String openFailure(IOException e) {
        // valueOf turns a null message into "null", so the checks below never throw.
        String m = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (m.contains("denied") || m.contains("being used") || m.contains("busy"))
            return "in use by another program (close modem tools; Windows may hold it for mobile data)";
        // A missing port gives null: the caller leaves it out of the results.
        if (m.contains("no such file") || m.contains("cannot find") || m.contains("not find"))
            return null;
        return "couldn't be opened: " + e.getMessage();
    }

    static Result check(Port p) {
        int score = score(p);
        AtPort at;
        try {
            at = new AtPort(p.port);
        } catch (IOException e) {
            String why = openFailure(e);
            return why == null ? null : new Result(p, false, why, score);
        }
        // try-with-resources closes the port on every return below, including the early ones.
        try (at) {
            try {
                at.command("AT", 1500);
            } catch (IOException e) {
                return new Result(p, false, "opens, but doesn't answer AT", score);
            }
            // Its reply is not checked; an IOException here goes to the outer catch as "stopped
            // answering".
            at.command("ATE0", 1500);   // no echo to sift through

            // The question that matters: does it do SMS? Select PDU mode, then ask for the list.
            String sim = "ready for SMS";
            try {
                at.command("AT+CMGF=0", 2000);
                // A port counts as SMS-capable only if both the PDU-mode select and the list (stat
                // 4) succeed.
                at.command("AT+CMGL=4", 4000);
            } catch (IOException e) {
                return new Result(p, false, "answers, but not for SMS", score);
            }
            try {
                for (String l : at.command("AT+CPIN?", 2000)) {
                    if (l.startsWith("+CPIN:") && !l.contains("READY"))
                        sim = "SIM needs its PIN (" + l.substring("+CPIN:".length()).trim() + ")";
                }
            } catch (IOException ignored) { }
            return new Result(p, true, sim, score);
        } catch (IOException e) {
            return new Result(p, false, "stopped answering: " + e.getMessage(), score);
        }
    }

    /** Builds ports from port/name pairs. */
    static List<Port> ports(String... pairs) {
        List<Port> out = new ArrayList<>();
        // An odd trailing element, with no name, is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) out.add(new Port(pairs[i], pairs[i + 1]));
        return out;
    }
}
