package nl.norlavo.wisp.desktop.voice;

import java.io.IOException;

/**
 * Plays 8 kHz mono PCM through a gst-launch process reading it from its standard input, as
 * {@link SongOut} does.
 */
public final class Player {

	private final Process process;
	private volatile boolean stopped;

	private Player(Process process) {
		this.process = process;
	}

	/**
	 * Starts playing and returns at once.
	 *
	 * @param done run once, from the playing thread, when playback has ended by itself; not after
	 *             {@link #stop()}
	 */
	public static Player play(short[] pcm8kMono, Runnable done) throws IOException {
		// fdsrc reads standard input; use-sink-caps=false makes rawaudioparse take the format
		// given here, and audioconvert and audioresample adapt it to the sound device.
		var p = new ProcessBuilder("gst-launch-1.0", "-q", "fdsrc", "fd=0", "!", "rawaudioparse", "use-sink-caps=false",
				"format=pcm", "pcm-format=s16le", "sample-rate=8000", "num-channels=1", "!", "audioconvert", "!",
				"audioresample", "!", "autoaudiosink").redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		var player = new Player(p);
		// Daemon, so playback in progress never keeps the JVM running.
		var t = new Thread(() -> player.run(pcm8kMono, done), "voice-player");
		t.setDaemon(true);
		t.start();
		return player;
	}

	private void run(short[] pcm, Runnable done) {
		// s16le: low byte first.
		var bytes = new byte[pcm.length * 2];
		// Sample -2 (0xFFFE) gives bytes FE, FF.
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		// Closing standard input is the end of the stream: gst-launch then plays out what it holds
		// and exits.
		try (var in = process.getOutputStream()) {
			// May block until gst-launch has read enough, which is why this runs off the caller's
			// thread.
			in.write(bytes);
		} catch (IOException e) {
			// Killed mid-write by stop(), or the pipeline died: either way it is over.
		}
		try {
			// Waits for the process to exit, so done runs only after the sound has played out.
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!stopped) done.run();
	}

	/** Stops playing at once; does nothing the second time. */
	public void stop() {
		// Set before destroy, so run sees it once the killed process exits and skips done.
		stopped = true;
		process.destroy();
	}
}
