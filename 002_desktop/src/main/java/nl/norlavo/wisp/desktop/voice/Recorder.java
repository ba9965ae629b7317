package nl.norlavo.wisp.desktop.voice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.voice.VoicePrep;

/**
 * Records from the microphone through GStreamer as 8 kHz mono PCM, read from gst-launch's
 * standard output. GStreamer does the downsample, and a broken pipeline produces no samples,
 * which is an error that can be seen.
 */
public final class Recorder {

	/**
	 * Samples per second, so MAX_SAMPLES of 120000 is 120000 / 8000 = 15 seconds and 4000 samples
	 * is half a second.
	 */
	private static final int RATE = 8000;

	/** Fifteen seconds at 8 kHz. */
	public static final int MAX_SAMPLES = 120000;

	/** A sample at or above this magnitude counts as clipped. */
	private static final int CLIP_LEVEL = 32000;
	/**
	 * Shown to the user; tooLoud() decides when it applies.
	 */
	public static final String TOO_LOUD = "Your microphone is set too loud: everything clips. Lower it in your sound settings.";

	/**
	 * Allocated once at full size so the UI can read up to length without the reader ever
	 * reallocating it.
	 */
	private final short[] buffer = new short[MAX_SAMPLES];
	private final VoicePrep.Options options;

	// Everything below is written by the reader thread and read by the UI thread while it does so,
	// so it lives in fields rather than in anything local to the reader.
	private volatile int length;

	private volatile boolean stopped;

	/**
	 * Copied from the meter after each keep, so the UI never touches the meter itself.
	 */
	private volatile int preparedFrames;

	private volatile boolean heardSpeech;
	private volatile int clipped;
	private volatile String failure;
	private Process process;
	private Thread thread;

	// The reader trims a clipping lead-in as it goes: samples are held in head until a window of
	// them is clean enough, and only then copied to the buffer.
	static final int SETTLE_WINDOW = 400;
	/**
	 * Samples held in head before giving up on a settle: one second at 8 kHz, so at most 20
	 * windows of 400 are tried.
	 */
	static final int MAX_SKIP = 8000;

	private short[] head;
	private int headLength;
	private int windowStart;
	private boolean settled;

	public Recorder(VoicePrep.Options options) {
		this.options = options;
	}

	/**
	 * @param done called once the pipeline has ended, from the reading thread, after {@link #stop()}
	 *             or by itself
	 */
	public synchronized void start(Runnable done) throws IOException {
		// stderr is discarded so gst-launch can never block on a full error pipe that nobody
		// reads.
		process = new ProcessBuilder(pipeline(Gst.has("webrtcdsp"))).redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		// Captured in a local so the reader stops the process it was started with, even if start()
		// runs again.
		var p = process;
		thread = new Thread(() -> {
			try {
				read(p.getInputStream());
			} catch (IOException e) {
				// An error after stop() is the pipe closing under the reader, not a failure to
				// report.
				if (!stopped) failure = "Recording stopped: " + e.getMessage();
			} finally {
				// Reached on every exit from read, so the process is reaped even when the buffer
				// fills.
				stop(p);
				// Nothing came down that the user asked to stop: the device is absent or held elsewhere.
				if (length == 0 && !stopped && failure == null)
					failure = "No sound came in. Is a microphone connected?";
				done.run();
			}
		}, "voice-recorder");
		// Daemon, so an unfinished recording never holds the JVM open.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The capture chain. When webrtcdsp is there it is run at 16 kHz ahead of the downsample, with
	 * its echo stage and gain control off: only its noise suppressor and high-pass filter are used.
	 */
	static String[] pipeline(boolean webrtc) {
		var raw = "audio/x-raw,format=S16LE,rate=";
		if (!webrtc)
			return new String[] { "gst-launch-1.0", "-q", "autoaudiosrc", "!", "audioconvert", "!", "audioresample",
					"!", raw + RATE + ",channels=1", "!", "fdsink", "fd=1" };
		return new String[] { "gst-launch-1.0", "-q", "autoaudiosrc", "!", "audioconvert", "!", "audioresample", "!",
				raw + (RATE * 2) + ",channels=1", "!", "webrtcdsp", "echo-cancel=false", "noise-suppression=true",
				"noise-suppression-level=high", "gain-control=false", "high-pass-filter=true", "!", "audioconvert", "!",
				"audioresample", "!", raw + RATE + ",channels=1", "!", "fdsink", "fd=1" };
	}

	/** Copies to the buffer until told to stop, the buffer is full, or the stream ends. */
	void read(InputStream in) throws IOException {
		meter = new VoicePrep.Meter(options);
		head = new short[MAX_SKIP];
		// 1600 bytes hold 800 samples of 16 bits, which is 100 ms at 8 kHz.
		var bytes = new byte[1600]; // 100 ms
		var chunk = new short[bytes.length / 2];
		// A read may end on an odd byte. Dropping it would swap the byte order for the rest of the take.
		var carry = -1;
		while (!stopped && length < MAX_SAMPLES) {
			var n = in.read(bytes);
			if (n < 0) break;
			var i = 0;
			var samples = 0;
			if (carry >= 0 && n > 0) {
				// The carried byte is the low half and the first new byte the high half; the high
				// byte keeps its sign.
				chunk[samples++] = (short) (carry | (bytes[0] << 8));
				i = 1;
				carry = -1;
			}
			for (; i + 1 < n; i += 2)
				chunk[samples++] = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8));
			if (i < n) carry = bytes[i] & 0xFF;
			if (settled) {
				keep(chunk, 0, samples);
				continue;
			}
			settle(chunk, samples);
		}
		// Some audio but never a clean window: a very short take, kept whole.
		if (!settled && windowStart < headLength) keep(head, windowStart, headLength - windowStart);
		settled = true;
	}

	/** Before the level has settled: holds samples in head until a window of them is clean enough. */
	private void settle(short[] chunk, int samples) {
		var room = MAX_SKIP - headLength;
		// Once head is full, anything beyond it is not held; it is only copied across by the
		// settle step below.
		var take = Math.min(samples, room);
		System.arraycopy(chunk, 0, head, headLength, take);
		headLength += take;
		// Settled as soon as fewer than one sample in twenty of a window clips; a clipping window
		// is skipped.
		while (!settled && headLength - windowStart >= SETTLE_WINDOW) {
			var over = 0;
			for (int k = windowStart; k < windowStart + SETTLE_WINDOW; k++)
				if (Math.abs(head[k]) >= CLIP_LEVEL) over++;
			// Fewer than 20 of 400 samples at or over CLIP_LEVEL; 20 clipped samples means the
			// window is skipped.
			if (over * 20 < SETTLE_WINDOW) settled = true;
			else
				windowStart += SETTLE_WINDOW;
		}
		// Too far in to go on looking for a settle: after a second of clipping the rest is kept
		// as it comes.
		if (!settled && windowStart >= MAX_SKIP) settled = true;
		if (settled) {
			// Everything held from the window on goes across, then the rest of this chunk.
			keep(head, windowStart, headLength - windowStart);
			// Only the part of the chunk that did not fit in head; part that did went across with
			// head.
			keep(chunk, take, samples - take);
		}
	}

	private void keep(short[] from, int offset, int count) {
		// Clamped so the buffer never overflows; whatever does not fit is silently dropped.
		count = Math.min(count, MAX_SAMPLES - length);
		if (count <= 0) return;
		System.arraycopy(from, offset, buffer, length, count);
		var over = 0;
		for (int k = 0; k < count; k++)
			if (Math.abs(buffer[length + k]) >= CLIP_LEVEL) over++;
		clipped += over;
		// The meter is fed as samples arrive rather than with the whole take at the end.
		meter.add(java.util.Arrays.copyOfRange(this.buffer, length, length + count), count);
		preparedFrames = meter.frames();
		heardSpeech = meter.heardSpeech();
		// Raised last, so a reader that sees the new length also sees the samples, counters and
		// meter state behind it.
		length += count;
	}

	public void stop() {
		stopped = true;
		Process p;
		// Only the read of process is locked; destroying and waiting happen outside so start() is
		// not held up.
		synchronized (this) { p = process; }
		if (p != null) stop(p);
	}

	private static void stop(Process p) {
		p.destroy();
		try {
			if (!p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	public int samples() {
		return length;
	}

	public boolean full() {
		return length >= MAX_SAMPLES;
	}

	public int preparedFrames() {
		return preparedFrames;
	}

	/** Judged over what is actually kept. */
	public boolean tooLoud() {
		var n = length;
		// Not judged from the first half second.
		return n >= 4000 && (long) clipped * 20 > n;
	}

	/** Whether the meter has heard speech in what has been kept so far. */
	public boolean heardSpeech() {
		return heardSpeech;
	}

	private VoicePrep.Meter meter;

	public VoicePrep.Options options() {
		return options;
	}

	public String failure() {
		return failure;
	}

	/** A copy of the recording so far: safe to hand on while recording continues. */
	public short[] pcm() {
		// Cut at a single read of length, so it never includes a half-written chunk.
		return Arrays.copyOf(buffer, length);
	}
}
