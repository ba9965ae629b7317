package nl.norlavo.wisp.desktop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.norlavo.wisp.desktop.at.AtModem;
import nl.norlavo.wisp.desktop.linux.DbusNotifier;
import nl.norlavo.wisp.desktop.linux.KeyringSecrets;
import nl.norlavo.wisp.desktop.linux.ModemManagerModem;
import nl.norlavo.wisp.desktop.windows.DpapiSecrets;
import nl.norlavo.wisp.desktop.windows.TrayNotifier;

/**
 * Chooses the secrets, notification and modem backends for the current
 * operating system. Linux gets the keyring through secret-tool, D-Bus
 * notifications and ModemManager; Windows gets DPAPI, a system-tray notifier
 * and the ports COM1 to COM32.
 */
public final class Backends {
    private Backends() {
    }

    /** True when running on Linux. */
    public static boolean isLinux() {
        // A missing os.name property reads as empty, so both checks return false rather than
        // throwing.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /** True when running on Windows. */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** The platform's secret store. */
    public static Secrets secrets(Config config) throws IOException {
        // The Linux check comes first. Any other system name that is not Windows ends in the
        // exception below.
        if (isLinux()) {
            if (!KeyringSecrets.available())
                throw new IOException("secret-tool not found. Install it: sudo apt install libsecret-tools");
            return new KeyringSecrets(config.profile);
        }
        if (isWindows())
            return new DpapiSecrets(config.dir, config.profile);
        throw new IOException("Hibbem desktop doesn't support " + System.getProperty("os.name") + " yet");
    }

    /** The platform's notifier. */
    public static Notifier notifier() {
        // Every system except Windows gets the D-Bus notifier, including systems that secrets()
        // rejects.
        return isWindows() ? new TrayNotifier() : new DbusNotifier(null);
    }

    /** Modem ports worth offering for auto-detection. */
    public static List<String> candidatePorts() {
        List<String> out = new ArrayList<>();
        if (isWindows()) {
            for (int i = 1; i <= 32; i++)
                out.add("COM" + i);
        } else {
            // listFiles returns null when /dev can't be listed, which leaves the list empty.
            File[] devs = new File("/dev").listFiles((d, n) -> n.startsWith("ttyUSB") || n.startsWith("ttyACM"));
            if (devs != null) {
                // Sorting gives auto-detection the same order of ports on every run, e.g. ttyACM0
                // before ttyUSB0.
                Arrays.sort(devs);
                for (File f : devs)
                    out.add(f.getPath());
            }
        }
        return out;
    }

    /** Picks the modem from the chosen transport. */
    public static Modem modem(Config config) {
        String m = config.modem();
        // The value after "spool:" (6 characters) is the spool path. The value after "at:" (3
        // characters) is the port name.
        if (m.startsWith("spool:"))
            return new SpoolModem(Paths.get(m.substring(6)), config.ownNumber());
        if (m.startsWith("at:"))
            return new AtModem(m.substring(3));

        // No modem chosen yet. Linux falls back to ModemManager;
        // elsewhere the user has to pick the port.
        return isLinux() ? new ModemManagerModem() : new Modem() {
            @Override
            public void start(Listener listener) throws IOException {
                throw new IOException("Choose the modem's AT port in Settings (see Device Manager, e.g. COM5)");
            }

            @Override
            public Sent send(String to, String text, boolean report) throws IOException {
                throw new IOException("No modem chosen");
            }

            @Override
            public String describe() {
                return "no modem";
            }

            @Override
            public void close() {
            }
        };
    }
}
