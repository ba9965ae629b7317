/*
 * Emulates a modem through a shared folder tree. send writes each message as a file into the
 * addressee's box folder, and start polls the box of its own number. Each .sms file holds the
 * sender, a millisecond timestamp, the Base64 text and an optional report line. On delivery the
 * receiver writes a .rpt file into the sender's box, which the sender's poller passes on as a
 * delivery report.
 */
package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A test modem in a folder: one message per file, in a folder named after the last nine
 * digits of the addressee's number. The modem polls its own folder.
 */
public final class SpoolModem implements Modem {
    private final Path root;
    private final String ownNumber;
    private ScheduledExecutorService poller;
    /**
     * Only the low eight bits become the message reference, so references repeat every 256 sends.
     */
    private int nextReference = 0;

    /** Status written into the reports for messages received here. */
    public volatile int reportStatus = 0;

    public SpoolModem(Path root, String ownNumber) {
        this.root = root;
        this.ownNumber = ownNumber;
    }

    /**
     * Keeps the last nine digits, so +31612345678 and 0612345678 share folder 612345678; shorter
     * numbers keep all their digits.
     */
    static String box(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    @Override
    public void start(Listener listener) throws IOException {
        Path inbox = root.resolve(box(ownNumber));
        Files.createDirectories(inbox);

        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "spool-modem");
            t.setDaemon(true);
            return t;
        });
        // Each pass starts 300 ms after the previous one ends, and messages are handled before
        // reports.
        poller.scheduleWithFixedDelay(() -> {
            List<Path> files = new java.util.ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(inbox, "*.sms")) {
                for (Path p : ds) files.add(p);
            } catch (IOException e) {
                return;
            }
            // Names begin with a zero-padded System.nanoTime, so a name sort follows write order
            // for files from one writer.
            Collections.sort(files);
            for (Path f : files) {
                try {
                    List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                    String text = new String(
                            java.util.Base64.getDecoder().decode(lines.get(2)),
                            StandardCharsets.UTF_8);
                    listener.onSms(lines.get(0), text, Long.parseLong(lines.get(1)));
                    // The file is deleted only after onSms returns; if the listener throws, the
                    // file stays and is retried on the next pass.
                    Files.deleteIfExists(f);
                    // The key uses our own number and the sender's reference, matching the key the
                    // sender's send built from this addressee's number.
                    if (lines.size() > 3 && lines.get(3).startsWith("report ")) {
                        int reference = Integer.parseInt(lines.get(3).substring(7));
                        write(lines.get(0), ".rpt", Modem.reportKey(ownNumber, reference)
                                + "\n" + reportStatus + "\n");
                    }
                } catch (Exception e) {
                    System.err.println("Test modem: couldn't deliver " + f.getFileName() + ": " + e);
                }
            }

            List<Path> reports = new java.util.ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(inbox, "*.rpt")) {
                for (Path p : ds) reports.add(p);
            } catch (IOException e) {
                return;
            }
            Collections.sort(reports);
            for (Path f : reports) {
                try {
                    List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                    // A report holds the key, then the status; one that fails to parse stays and
                    // is retried each pass.
                    listener.onDeliveryReport(lines.get(0), Integer.parseInt(lines.get(1)));
                    Files.deleteIfExists(f);
                } catch (Exception e) {
                    System.err.println("Test modem: couldn't read report " + f.getFileName() + ": " + e);
                }
            }
        }, 0, 300, TimeUnit.MILLISECONDS);
    }

    public int send(String to, String text) throws IOException {
        return send(to, text, false).parts;
    }

    /**
     * Synchronized so concurrent sends get distinct references; every message counts as one part,
     * with a key only when a report is asked for.
     */
    @Override
    public synchronized Sent send(String to, String text, boolean report) throws IOException {
        int reference = nextReference++ & 0xFF;
        write(to, ".sms", ownNumber + "\n" + System.currentTimeMillis() + "\n"
                + java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\n"
                + (report ? "report " + reference + "\n" : ""));
        return new Sent(1, report ? List.of(Modem.reportKey(to, reference)) : List.of());
    }

    /** Write to a staging name first, then move it in: the poller only reads finished files. */
    private void write(String to, String extension, String content) throws IOException {
        Path box = root.resolve(box(to));
        Files.createDirectories(box);
        String name = String.format("%015d-%s", System.nanoTime(), java.util.UUID.randomUUID());
        Path tmp = box.resolve(name + ".tmp");
        Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
        // The atomic move makes the final name appear only with complete content, and the poller
        // never matches .tmp files.
        Files.move(tmp, box.resolve(name + extension), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public String describe() {
        return "test modem in " + root + " as " + ownNumber;
    }

    @Override
    public void close() {
        if (poller != null) poller.shutdownNow();
    }
}
