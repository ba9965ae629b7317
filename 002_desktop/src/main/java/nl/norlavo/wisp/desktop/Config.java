package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

// Settings in a properties file next to the database, in the profile
// directory.
public final class Config {
    public final String profile;
    public final Path dir;
    private final Path file;
    private final Properties props = new Properties();

    public Config(String profile) throws IOException {
        this(profile, defaultBase().resolve(profile));
    }

    public Config(String profile, Path dir) throws IOException {
        // The name becomes a directory name, so only letters, digits, underscore and hyphen are
        // allowed, 1 to 40 of them; this keeps out separators and "..".
        if (!profile.matches("[A-Za-z0-9_-]{1,40}")) {
            throw new IllegalArgumentException("Bad profile name");
        }
        this.profile = profile;
        this.dir = dir;
        this.file = dir.resolve("wisp.properties");
        Files.createDirectories(dir);
        // Restricted on every start, not only on creation, so a directory made earlier with wider
        // permissions is narrowed too.
        restrict(dir);
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(r);
            }
        }
    }

    // %APPDATA%\Wisp on Windows, otherwise $XDG_DATA_HOME/wisp or
    // ~/.local/share/wisp.
    private static Path defaultBase() {
        String appData = System.getenv("APPDATA");
        // An empty APPDATA counts as unset and falls through to the XDG path.
        if (Backends.isWindows() && appData != null && !appData.isEmpty()) {
            return Path.of(appData, "Wisp");
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        Path base = (xdg != null && !xdg.isEmpty())
                ? Path.of(xdg)
                : Path.of(System.getProperty("user.home"), ".local", "share");
        return base.resolve("wisp");
    }

    // Owner-only permissions where the file system supports POSIX
    // permissions; elsewhere nothing changes.
    static void restrict(Path p) {
        try {
            // The mode depends on the type: directories need x to be entered, files only rw.
            Files.setPosixFilePermissions(p,
                    PosixFilePermissions.fromString(Files.isDirectory(p) ? "rwx------" : "rw-------"));
        } catch (Exception ignored) {
            // No POSIX permissions here; leave the file as it is.
        }
    }

    public Path database() { return dir.resolve("wisp.db"); }

    public String ownNumber() { return props.getProperty("number", ""); }
    public String countryCode() { return props.getProperty("country", ""); }

    // Default on Linux: ModemManager. On Windows there is no default; the
    // AT port has to be configured.
    public String modem() {
        return props.getProperty("modem", Backends.isWindows() ? "" : "modemmanager");
    }

    // Other settings, such as allow_sms_exchange, ask_automatic,
    // numbers_rule, numbers_custom and block_short_codes.
    public String get(String key, String fallback) { return props.getProperty(key, fallback); }

    public void set(String key, String value) throws IOException {
        // Set in memory first; if writing fails the value still holds for this run but is not
        // kept.
        props.setProperty(key, value);
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Rewrites the whole file with all settings, with a timestamp comment that Properties
            // adds.
            props.store(w, "Wisp settings");
        }
        // Applied after writing, so a newly created file briefly has the default permissions.
        restrict(file);
    }
}
