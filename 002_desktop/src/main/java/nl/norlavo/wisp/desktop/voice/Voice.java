package nl.norlavo.wisp.desktop.voice;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Whether voice is available: the codec2 native library loads and GStreamer is there.
 */
public final class Voice {

	private Voice() {}

	/**
	 * Null until first asked; the answer, including a failure, is then kept for the life of the
	 * JVM.
	 */
	private static Boolean loaded;

	public static synchronized boolean available() {
		if (loaded == null) loaded = load() && Gst.available();
		return loaded;
	}

	private static boolean load() {
		var lib = library();
		if (lib == null || !lib.isFile()) return false;
		try {
			// System.load needs an absolute path; a relative one would not be accepted.
			System.load(lib.getAbsolutePath());
			return true;
		} catch (UnsatisfiedLinkError e) {
			// Here it simply means there is no voice.
			return false;
		}
	}

	/** Next to the jar, under native/. The wisp.codec2.lib property overrides it. */
	private static File library() {
		var path = System.getProperty("wisp.codec2.lib");
		if (path != null) return new File(path);
		try {
			// The jar's own location; any of the caught exceptions means no library path can be
			// formed.
			var jar = new File(Voice.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(jar.getParentFile(), "native/libwispcodec2.so");
		} catch (URISyntaxException | SecurityException | NullPointerException e) {
			return null;
		}
	}
}
