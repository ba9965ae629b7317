package nl.norlavo.wisp.desktop.voice;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Whether GStreamer's command line tools are there, and which elements they have. Each answer is
 * found once and kept for the life of the JVM.
 */
final class Gst {

	private Gst() {}

	/**
	 * Null means not looked for yet; read and set only under the class lock.
	 */
	private static Boolean available;
	private static final Map<String, Boolean> elements = new ConcurrentHashMap<>();

	/** gst-launch-1.0 is on the PATH. */
	static synchronized boolean available() {
		if (available == null) available = onPath("gst-launch-1.0");
		return available;
	}

	/** gst-inspect-1.0 knows the element; false when gst-inspect-1.0 itself is missing. */
	static boolean has(String element) {
		// Each element is inspected at most once; a false from a missing tool or a timeout is kept
		// too.
		return elements.computeIfAbsent(element, Gst::exists);
	}

	private static boolean exists(String element) {
		try {
			var p = new ProcessBuilder("gst-inspect-1.0", "--exists", element)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			// A gst-inspect-1.0 still running after 10 seconds is killed and the element counts as
			// missing.
			if (p.waitFor(10, TimeUnit.SECONDS)) return p.exitValue() == 0;
			p.destroyForcibly();
			return false;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static boolean onPath(String program) {
		var path = System.getenv("PATH");
		if (path == null) return false;
		for (var dir : path.split(File.pathSeparator))
			if (new File(dir, program).canExecute()) return true;
		return false;
	}
}
