package nl.norlavo.wisp.desktop.linux.tray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starting Hibbem at login, through an XDG autostart entry: one file per profile in
 * $XDG_CONFIG_HOME/autostart (~/.config/autostart when unset), which starts the installed
 * launcher with --profile NAME --hidden.
 */
public final class Autostart {

	/**
	 * Only static methods; never instantiated.
	 */
	private Autostart() {}

	/** True when the profile's entry exists. */
	public static boolean isOn(String profile) {
		// Checks only that the file exists; its Exec line is not read, so an entry pointing at a
		// launcher that has since moved still counts as on.
		return Files.exists(entry(profile));
	}

	/**
	 * The installed program's launcher: the jpackage app image sets jpackage.app-path to it.
	 * Null when run from a plain jar, which has no launcher an entry could start.
	 */
	public static Path launcher() {
		var path = System.getProperty("jpackage.app-path");
		return path == null ? null : Path.of(path);
	}

	/** Writes or removes the profile's entry. */
	public static void set(String profile, boolean on) throws IOException {
		var f = entry(profile);
		if (!on) {
			// Turning off needs no launcher, and turning off an absent entry is not an error.
			Files.deleteIfExists(f);
			return;
		}
		var launcher = launcher();
		// Nothing is written in this case, so isOn stays false.
		if (launcher == null) throw new IOException("Start Hibbem from its installed copy to turn this on.");
		// The launcher is quoted as the Desktop Entry spec asks: inside the quotes ", `, $ and \
		// take a backslash, and a backslash is itself written \\ in the file; % is written %%.
		// The profile name needs none of that (letters, digits, _ and - only, see Config).
		var quoted = "\"" + launcher.toString().replace("\\", "\\\\\\\\").replaceAll("([\"`$])", "\\\\\\\\$1")
				.replace("%", "%%") + "\"";
		// The autostart directory may not exist yet on a fresh account.
		Files.createDirectories(f.getParent());
		Files.writeString(f, "[Desktop Entry]\n"
				+ "Type=Application\n"
				+ "Name=Hibbem\n"
				+ "Exec=" + quoted + " --profile " + profile + " --hidden\n");
	}

	private static Path entry(String profile) {
		var xdg = System.getenv("XDG_CONFIG_HOME");
		// An empty XDG_CONFIG_HOME counts as unset, as Config treats XDG_DATA_HOME.
		var base = xdg != null && !xdg.isEmpty() ? Path.of(xdg)
				: Path.of(System.getProperty("user.home"), ".config");
		// One file per profile, so profiles switch on and off apart: profile "work" gives
		// hibbem-work.desktop.
		return base.resolve("autostart").resolve("hibbem-" + profile + ".desktop");
	}
}
