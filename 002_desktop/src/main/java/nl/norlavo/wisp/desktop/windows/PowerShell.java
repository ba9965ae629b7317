package nl.norlavo.wisp.desktop.windows;

/**
 * The full path to Windows PowerShell, under SystemRoot rather than looked up on PATH.
 */
public final class PowerShell {

	private PowerShell() {}

	public static String path() {
		return path(System.getenv("SystemRoot"));
	}

	// A missing or blank SystemRoot falls back to C:\Windows rather than yielding a relative path;
	// a trailing backslash is dropped.
	static String path(String systemRoot) {
		// Blank counts as missing, so the result is never a relative path that would resolve
		// against PATH or the working directory.
		var root = systemRoot == null || systemRoot.isBlank() ? "C:\\Windows" : systemRoot;
		if (root.endsWith("\\")) root = root.substring(0, root.length() - 1);
		// For example "C:\Windows\" becomes
		// C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe.
		return root + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
	}
}
