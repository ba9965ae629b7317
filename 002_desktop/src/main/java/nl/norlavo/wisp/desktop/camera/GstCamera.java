package nl.norlavo.wisp.desktop.camera;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The camera on Linux: a gst-launch-1.0 pipeline over the first V4L2 device node with index 0,
 * converted to raw GRAY8 frames on stdout.
 *
 * Formats are tried in order until one delivers frames. While frames arrive but stay unused,
 * the exposure cycles through fixed values and automatic. When done, auto-exposure is restored.
 */
final class GstCamera implements Camera {

    private static final String GST = "gst-launch-1.0";

    /**
     * Values for exposure_time_absolute to try in turn; null = automatic exposure.
     */
    private static final Integer[] EXPOSURES = { 30, 15, 60, null };

    /**
     * How long frames may go unused before the next exposure is tried.
     */
    private static final long EXPOSURE_TRY_MS = 5_000;

    /**
     * {caps, width, height, decoder or null for raw}: tried in this order.
     */
    private static final String[][] FORMATS = {
            { "image/jpeg", "1920", "1080", "jpegdec" },
            { "image/jpeg", "1280", "720", "jpegdec" },
            { "video/x-raw", "1280", "720", null },
            { "video/x-raw", "640", "480", null },
    };

    private final String device;
    private volatile boolean closed;
    private volatile Process process;
    private Thread thread;

    private GstCamera(String device) {
        this.device = device;
    }

    /** The first readable Video4Linux device node with index 0, or null. */
    static GstCamera find() {
        if (!onPath(GST)) return null;
        File[] nodes = new File("/sys/class/video4linux")
                .listFiles((d, n) -> n.startsWith("video"));
        if (nodes == null) return null;
        // Lowest-numbered node first.
        Arrays.sort(nodes, Comparator
                .comparingInt(f -> number(f.getName())));
        for (File node : nodes) {
            String index = read(new File(node, "index"));
            File dev = new File("/dev", node.getName());
            // A null index (unreadable file) never equals "0", so such nodes are skipped.
            if ("0".equals(index) && dev.canRead()) return new GstCamera(dev.getPath());
        }
        return null;
    }

    @Override
    public synchronized void start(Listener listener) {
        if (thread != null) throw new IllegalStateException("started already");
        thread = new Thread(() -> run(listener), "camera");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(Listener listener) {
        int format = 0;
        int exposure = 0;
        boolean everDelivered = false;
        while (!closed) {
            String[] f = FORMATS[format];
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
            Outcome outcome;
            try {
                outcome = capture(f, EXPOSURES[exposure], w, h, listener);
            } catch (IOException e) {
                outcome = Outcome.FAILED;
            }
            // After close() the process was killed; its outcome is meaningless, so don't fail or
            // retry.
            if (closed) break;

            if (outcome == Outcome.NOTHING_READ) {
                // The format works: move on to the next exposure.
                everDelivered = true;
                exposure = (exposure + 1) % EXPOSURES.length;
                continue;
            }
            // Unreachable for now, since Outcome has only two values; kept so a new value wouldn't
            // count as failure.
            if (outcome != Outcome.FAILED) continue;

            // Once any format has delivered, the format index no longer moves: a later failure is
            // final.
            if (everDelivered) {
                // The camera worked and stopped - not a format problem, don't start over.
                listener.failed("The camera stopped. Is another app using it?");
                break;
            }
            format++;
            if (format == FORMATS.length) {
                listener.failed("The camera couldn't be started. Is another app using it?");
                break;
            }
        }
        // Runs on every exit, including close(), so a fixed exposure never stays set on the
        // device.
        restoreAutomatic();
    }

    /** FAILED = no frame came (try the next format); NOTHING_READ = frames came, try the next exposure. */
    private enum Outcome {NOTHING_READ, FAILED}

    private Outcome capture(String[] f, Integer exposure, int w, int h, Listener listener)
            throws IOException {
        List<String> cmd = new ArrayList<>(List.of(GST, "-q",
                "v4l2src", "device=" + device, controls(exposure),
                "!", f[0] + ",width=" + w + ",height=" + h));
        if (f[3] != null) cmd.addAll(List.of("!", f[3]));
        cmd.addAll(List.of("!", "videoconvert", "!", "video/x-raw,format=GRAY8",
                // hold only the newest frame, never a backlog
                "!", "queue", "leaky=downstream", "max-size-buffers=1",
                "!", "fdsink", "fd=1"));

        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process = p;
        try (DataInputStream in = new DataInputStream(p.getInputStream())) {
            // Reused for every frame, which is why listeners must copy what they keep.
            byte[] frame = new byte[w * h];
            long lastRead = System.currentTimeMillis();
            boolean delivered = false;
            while (!closed) {
                try {
                    // readFully blocks until a whole frame is in, keeping frames aligned; close()
                    // unblocks it by killing the process.
                    in.readFully(frame);
                } catch (EOFException e) {
                    // Ending after frames came out says nothing against this format.
                    return delivered ? Outcome.NOTHING_READ : Outcome.FAILED;
                }
                delivered = true;
                long now = System.currentTimeMillis();
                if (listener.frame(frame, w, h)) {
                    lastRead = now;
                } else if (now - lastRead > EXPOSURE_TRY_MS) {
                    return Outcome.NOTHING_READ;
                }
            }
            return Outcome.NOTHING_READ;
        } finally {
            stop(p);
        }
    }

    /** null: automatic exposure. */
    private static String controls(Integer exposure) {
        return exposure == null
                ? "extra-controls=c,auto_exposure=3,focus_automatic_continuous=1"
                : "extra-controls=c,auto_exposure=1,exposure_time_absolute=" + exposure
                        + ",focus_automatic_continuous=1";
    }

    /**
     * Put auto-exposure back on.
     */
    private void restoreAutomatic() {
        try {
            Process p = new ProcessBuilder(GST, "-q", "v4l2src", "device=" + device,
                    "extra-controls=c,auto_exposure=3", "num-buffers=1",
                    "!", "fakesink").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // num-buffers=1 ends the pipeline after one frame; the wait bounds a device that
            // yields none.
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        closed = true;
        // Local copy: process may be replaced by the capture thread meanwhile.
        Process p = process;
        if (p != null) stop(p);
    }

    private static void stop(Process p) {
        p.destroy();
        try {
            // Polite destroy first, then forcibly after two seconds.
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private static boolean onPath(String program) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator))
            if (new File(dir, program).canExecute()) return true;
        return false;
    }

    private static int number(String name) {
        try {
            return Integer.parseInt(name.substring("video".length()));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String read(File f) {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
