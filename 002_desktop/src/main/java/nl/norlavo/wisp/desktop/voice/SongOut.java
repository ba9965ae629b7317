package nl.norlavo.wisp.desktop.voice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nl.norlavo.wisp.music.Score;
import nl.norlavo.wisp.music.Synth;

/**
 * Sings a song out of the speakers.
 *
 * <p>The synthesis is ours ({@link Synth}); handing the samples to the soundcard is done by a
 * gst-launch process reading raw PCM from its standard input.
 *
 * <p>Seeking means killing gst-launch outright and starting a fresh one at the new place.
 */
public final class SongOut {

	/** CD rate. */
	public static final int RATE = 44100;

	private final Synth synth;
	private final Consumer<Boolean> done;
	private volatile Process process;
	private volatile boolean stopped;
	private volatile long seekTo = -1;

	// Written by the playing thread each time a pipeline is (re)started, read by the UI, which
	// estimates the position from the wall time elapsed since.
	private long startFrame;
	private long startNanos;

	private SongOut(Score score, Consumer<Boolean> done) {
		this.synth = new Synth(score, RATE);
		this.done = done;
	}

	public static boolean available() {
		return Gst.available();
	}

	/**
	 * Plays from {@code from} (0..1 of the song) until told to stop or the song ends. {@code done}
	 * gets whether it played to the end, and is not called after {@link #stop()}.
	 */
	public static SongOut play(Score score, double from, Consumer<Boolean> done) {
		var out = new SongOut(score, done);
		// from is clamped to 0..1 before scaling, so the first frame always lies inside the song.
		var first = Math.round(Math.max(0, Math.min(1, from)) * out.synth.totalFrames());
		var t = new Thread(() -> out.run(first), "song-out");
		t.setDaemon(true);
		t.start();
		return out;
	}

	public long totalFrames() {
		return synth.totalFrames();
	}

	/** Where playback is: a pending seek counts as already there. */
	public synchronized long position() {
		var target = seekTo;
		// A pending seek answers at once, so a slider does not jump back while the pipeline is
		// being replaced.
		if (target >= 0) return target;
		if (startNanos == 0) return startFrame;
		// Frames are estimated from wall time: 0.5 s elapsed at 44100 Hz gives 22050 frames.
		var played = (System.nanoTime() - startNanos) * RATE / 1_000_000_000L;
		return Math.min(synth.totalFrames(), startFrame + Math.max(0, played));
	}

	/** Kills the playing pipeline so playback resumes at the given frame, clamped to the song. */
	public void seek(long frame) {
		// A new seek supersedes any pending one; destroying the process ends the write loop below.
		seekTo = Math.max(0, Math.min(synth.totalFrames(), frame));
		var p = process;
		if (p != null) p.destroy();
	}

	public void stop() {
		stopped = true;
		var p = process;
		if (p != null) p.destroy();
	}

	private void run(long first) {
		var from = first;
		var playedToEnd = false;
		try {
			while (!stopped) {
				synth.seek(from);
				var p = new ProcessBuilder("gst-launch-1.0", "-q",
						"fdsrc", "fd=0", "!",
						"rawaudioparse", "use-sink-caps=false", "format=pcm", "pcm-format=s16le",
						"sample-rate=" + RATE, "num-channels=2", "!",
						"audioconvert", "!", "audioresample", "!", "autoaudiosink")
						.redirectOutput(ProcessBuilder.Redirect.DISCARD)
						.redirectError(ProcessBuilder.Redirect.DISCARD)
						.start();
				process = p;
				synchronized (this) {
					startFrame = from;
					startNanos = System.nanoTime();
					// Only a seek made for THIS pipeline is spent: one made while the previous was
					// being killed has not been rendered from yet.
					if (seekTo == from) seekTo = -1;
				}
				if (stopped) p.destroy(); // raced with a stop() that ran before process was set
				var pcm = new short[4096];
				var bytes = new byte[pcm.length * 2];
				try (OutputStream in = p.getOutputStream()) {
					int n;
					while (!stopped && seekTo < 0 && (n = synth.render(pcm)) > 0) {
						// Stereo: n frames are 2n samples and 4n bytes, written low byte first for
						// s16le.
						for (int i = 0; i < 2 * n; i++) {
							bytes[2 * i] = (byte) pcm[i];
							bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
						}
						in.write(bytes, 0, 4 * n);
					}
				} catch (IOException e) {
					// Killed mid-write by a seek or a stop: either way this pipeline is over.
				}
				// A seek destroys the process above, so this returns at once; on a natural end it
				// drains what the soundcard still holds.
				if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly();

				var target = seekTo;
				// Checked after the wait so a stop always wins over a seek that arrived alongside
				// it.
				if (stopped) break;
				if (target < 0) {
					// A natural end is told from an early pipeline death by whether the synth
					// reached the last frame.
					playedToEnd = synth.position() >= synth.totalFrames();
					break;
				}
				from = target;
			}
		} catch (IOException e) {
			// gst-launch could not be started: reported as done
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			var p = process;
			if (p != null) p.destroy();
		}
		// Nothing is reported after stop(), as documented at play().
		if (!stopped) done.accept(playedToEnd);
	}
}
