package nl.norlavo.wisp.desktop.at;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The serial-port primitive of the SMS bridge: a line reader plus a "send and wait for the
 *  answer" call. The modem may speak up on its own, so the answer is never assumed to follow a
 *  command directly: we just read lines until one of them ends the answer. */
public final class AtPort implements AutoCloseable {

    private final RandomAccessFile file;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Thread reader;
    private volatile boolean closed;

    /** @param port "COMx" on Windows, any device path elsewhere (e.g. /dev/ttyUSB2). */
    public AtPort(String port) throws IOException {
        // On Windows, ports above COM9 only open through the device namespace path, so every COMn
        // is rewritten that way. Matching ignores case, so "com3" becomes \\.\COM3.
        String path = port.matches("(?i)COM\\d+") ? "\\\\.\\" + port.toUpperCase() : port;
        // A Linux tty starts cooked: it holds back the "> " prompt, which has no line end, and
        // echoes the modem's answers back to it. Raw without echo, bytes pass as they come.
        if (System.getProperty("os.name", "").startsWith("Linux"))
            new ProcessBuilder("stty", "-F", path, "raw", "-echo").start().onExit().join();
        this.file = new RandomAccessFile(path, "rw");
        this.reader = new Thread(this::readLoop, "at-port-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        StringBuilder line = new StringBuilder();
        try {
            while (!closed) {
                int b = file.read();
                if (b < 0) return;
                char c = (char) b;
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) lines.add(line.toString());
                    line.setLength(0);
                } else {
                    line.append(c);
                    // The prompt arrives without a line ending, so it is recognised while the line
                    // is still being built. Otherwise the payload wait would never see it.
                    if (line.toString().equals(">")) { lines.add(PROMPT); line.setLength(0); }
                }
            }
        } catch (IOException e) {
            // Queued as an error line so a waiting command fails at once instead of running out
            // its timeout.
            if (!closed) lines.add("ERROR port closed: " + e.getMessage());
        }
    }

    /** Sends a plain command and collects the answer lines up to and including its final
     *  OK/ERROR line. */
    public synchronized List<String> command(String cmd, long timeoutMs) throws IOException {
        drain();   // answers from an earlier aborted wait would doom this one
        write(cmd + "\r");
        return await(timeoutMs);
    }

    /** Sends a command whose answer is a '&gt;' prompt (an SMS send), then pushes the payload
     *  (hex chars + Ctrl+Z) and collects the final answer. */
    public synchronized List<String> commandWithPayload(String cmd, String payload, long timeoutMs)
            throws IOException {
        drain();
        write(cmd + "\r");
        // The prompt gets its own fixed 10 s limit. The caller's timeout covers only the final
        // answer once the payload is sent.
        long end = System.currentTimeMillis() + 10_000;
        for (;;) {
            String l = next(end);
            // Some modems send ">" without the trailing space, or with text after it, and these
            // count as the prompt too.
            if (l.equals(PROMPT) || l.startsWith(">")) break;
            if (isError(l)) throw new IOException("Modem refused: " + l);
        }
        // Ctrl+Z ends the PDU and tells the modem to send.
        write(payload + "\u001A");
        return await(timeoutMs);
    }

    private List<String> await(long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> out = new ArrayList<>();
        for (;;) {
            String l = next(end);
            if (l.equals(PROMPT)) continue;   // a stray prompt is not the command's business
            out.add(l);
            // Lines from a message the modem raises on its own are collected along with the
            // answer. Callers only pick out the lines they recognise.
            if (l.equals("OK")) return out;
            if (isError(l)) throw new IOException("Modem error: " + l);
        }
    }

    /** Next line from the port, or an IOException on timeout. */
    private String next(long end) throws IOException {
        try {
            long wait = end - System.currentTimeMillis();
            String l = wait > 0 ? lines.poll(wait, TimeUnit.MILLISECONDS) : null;
            // Also hit when the deadline has already passed, without polling at all.
            if (l == null) throw new IOException("Modem didn't answer in time");
            return l;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller, such as a poller being shut down, can
            // still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    static final String PROMPT = "> ";

    /** Plain ERROR, or the +CMS/+CME flavours. */
    private static boolean isError(String l) {
        return l.equals("ERROR") || l.startsWith("+CMS ERROR") || l.startsWith("+CME ERROR")
                || l.startsWith("ERROR ");
    }

    private void drain() { lines.clear(); }   // single consumer: only old leftovers get dropped

    private void write(String s) throws IOException {
        // Each char of commands and hex payloads is sent as exactly one byte. The read loop does
        // the reverse, turning each byte into one char.
        file.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override public void close() {
        closed = true;
        try { file.close(); } catch (IOException ignored) {}
    }
}
