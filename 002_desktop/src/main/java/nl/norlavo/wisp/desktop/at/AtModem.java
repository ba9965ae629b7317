package nl.norlavo.wisp.desktop.at;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.desktop.Modem;

/** Polls the modem for incoming texts ({@code AT+CMGL}) and sends long ones as several parts
 *  (SMS concatenation). Receive flow: long texts wait until every part shows up (or a day has
 *  passed), then get reassembled and delivered. Stored texts are deleted from the modem once
 *  handed off. */
public final class AtModem implements Modem {

    private static final long POLL_MS = 3000;
    private final String port;
    private AtPort at;
    private Listener listener;
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "at-modem-poll"); t.setDaemon(true); return t;
    });
    /** Modem slots already handed off, with what each held — in case deleting one failed and it
     *  shows up again, while a new text in a freed slot is told apart. */
    private final Map<Integer, String> delivered = new HashMap<>();
    /**
     * Masked to 0..255 because the concatenation reference used when sending is one byte. The
     * start is seeded from the clock so a restart is unlikely to reuse the previous run's
     * references.
     */
    private int nextReference = (int) (System.nanoTime() & 0xFF);
    static final long INCOMPLETE_AFTER_MS = 24 * 3600_000L;   // give up on missing parts after a day

    public AtModem(String port) { this.port = port; }

    @Override public void start(Listener l) throws IOException {
        this.listener = l;
        try {
            at = new AtPort(port);
            at.command("ATE0", 3000);      // no echo — we don't care what we typed
            at.command("AT+CMEE=1", 3000); // numbered error codes, not just "ERROR"
            at.command("AT+CMGF=0", 3000); // PDU (hex) mode — works for every language
        } catch (IOException e) {
            // Closes a port that opened but did not answer, so its reader thread and file handle
            // are released before the error propagates.
            if (at != null) at.close();
            throw new IOException("No modem answering on " + port + ": " + e.getMessage(), e);
        }
        try {
            // Ask the modem to keep delivery reports in its store, same as texts.
            at.command("AT+CNMI=2,1,0,2,0", 3000);
        } catch (IOException e) {
            System.err.println("Modem won't store delivery reports (" + e.getMessage() + "); no ticks then");
        }
        // Fixed delay rather than fixed rate, so a slow CMGL (up to 15 s) never overlaps the next
        // poll on the single poller thread.
        poller.scheduleWithFixedDelay(this::poll, 0, POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        List<String> out;
        try {
            out = at.command("AT+CMGL=4", 15_000);  // 4 = all, PDU mode
        } catch (IOException e) {
            System.err.println("Modem poll failed: " + e.getMessage());
            return;
        }
        /* First pass: group the parts of every long text, by sender, reference and part count. */
        java.util.Map<String, List<Object[]>> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < out.size(); i++) {
            String header = out.get(i);
            if (!header.startsWith("+CMGL:")) continue;
            // In PDU mode every header is followed by its hex line. The index is advanced past it
            // so the PDU is never taken for a header, and a header on the last line gets a null
            // PDU.
            String pdu = i + 1 < out.size() ? out.get(++i) : null;
            Integer slot = slotOf(header);
            if (slot == null) continue;
            try {
                handleSlot(slot, pdu, groups);
            } catch (Exception e) {
                System.err.println("Couldn't handle modem slot " + slot + ": " + e.getMessage());
            }
        }
        /* Second pass: deliver the complete long texts, and long-dead incomplete ones with the gaps marked. */
        long now = System.currentTimeMillis();
        for (List<Object[]> parts : groups.values()) {
            try { deliverGroup(parts, now); } catch (Exception e) {
                System.err.println("Couldn't deliver a long text: " + e.getMessage());
            }
        }
    }

    /** The slot index from a "+CMGL: &lt;slot&gt;,&lt;stat&gt;,…" header. */
    static Integer slotOf(String header) {
        // Skips the six characters of "+CMGL:". For "+CMGL: 12,1,,40" this gives 12. Anything
        // unparsable yields null and that entry is skipped.
        try { return Integer.parseInt(header.substring(6).split(",")[0].trim()); }
        catch (RuntimeException e) { return null; }
    }

    /** A stored PDU is either a text (parked by concatenation group, or delivered at once) or,
     *  when the modem also stores delivery reports there, a delivery report. */
    private void handleSlot(int slot, String pdu, java.util.Map<String, List<Object[]>> groups)
            throws IOException {
        Pdu.Deliver d;
        try { d = Pdu.parseDeliver(pdu); }
        catch (RuntimeException e) {
            /* Never let one odd stored frame leave the text stuck on the modem forever. */
            deliver("Modem", "(Hibbem couldn't read a text stored on the modem)",
                    System.currentTimeMillis(), List.of(slot));
            return;
        }
        if (d == null) {
            Pdu.StatusReport r = Pdu.parseStatusReport(pdu);
            if (r != null) {
                // Any failure in the listener is logged and the slot is still deleted, so a report
                // is never handled twice.
                try { listener.onDeliveryReport(Modem.reportKey(r.recipient, r.reference), r.status); }
                catch (RuntimeException e) {
                    System.err.println("Couldn't handle a delivery report: " + e.getMessage());
                }
            }
            // Also runs when the PDU is neither a text nor a report, so unknown frames do not pile
            // up in the store.
            deleteSlots(List.of(slot));
            return;
        }
        // A negative reference, a total below 2 or a part outside 1..total is read as an ordinary
        // single text and delivered on its own slot.
        if (d.reference < 0 || d.total < 2 || d.part < 1 || d.part > d.total) {
            deliver(d.from, d.text, d.timestamp, List.of(slot));
            return;
        }
        // The key includes the part count, so two long texts from one sender that share a
        // reference but differ in length stay in separate groups.
        groups.computeIfAbsent(d.from + "|" + d.reference + "|" + d.total, k -> new ArrayList<>())
                .add(new Object[]{slot, d});
    }

    private void deliverGroup(List<Object[]> parts, long now) throws IOException {
        Pdu.Deliver first = (Pdu.Deliver) parts.get(0)[1];
        // Sized from the first part's total. Every part in a group shares that total because it is
        // part of the group key.
        String[] texts = new String[first.total];
        List<Integer> slots = new ArrayList<>();
        long oldest = Long.MAX_VALUE;
        for (Object[] p : parts) {
            Pdu.Deliver d = (Pdu.Deliver) p[1];
            texts[d.part - 1] = d.text;   // last part wins if two claim the same number
            slots.add((Integer) p[0]);
            oldest = Math.min(oldest, d.timestamp);
        }
        boolean complete = true;
        for (String t : texts) complete &= t != null;
        // An incomplete group is left on the modem and looked at again on each poll. It is
        // delivered with gaps only once its oldest part is a day old.
        if (!complete && now - oldest < INCOMPLETE_AFTER_MS) return;   // still waiting for parts
        StringBuilder text = new StringBuilder();
        for (String t : texts) text.append(t != null ? t : " [part missing] ");
        deliver(first.from, text.toString(), first.timestamp, slots);
    }

    /** Hands the text off, then removes its source slots. If deleting failed (flaky modem) the
     *  slots stay in {@link #delivered} so the next poll doesn't show the text twice. */
    private void deliver(String from, String text, long timestamp, List<Integer> slots)
            throws IOException {
        // All slots already handed off with this same text means an earlier delete failed. The
        // slots are only deleted again, so the listener never sees the text twice.
        String seen = from + "\n" + timestamp + "\n" + text;
        boolean again = true;
        for (int s : slots) again &= seen.equals(delivered.get(s));
        if (again) { deleteSlots(slots); return; }  // retry of a failed delete
        try {
            listener.onSms(from, text, timestamp);
        } catch (Exception e) {      // the listener refused it — leave it on the modem to retry later
            System.err.println("Couldn't store a received SMS: " + e.getMessage());
            return;
        }
        // Marked before deleting, so a failure partway through the deletes still suppresses
        // redelivery on the next poll.
        for (int s : slots) delivered.put(s, seen);
        deleteSlots(slots);
    }

    private void deleteSlots(List<Integer> slots) throws IOException {
        for (int s : slots) {
            at.command("AT+CMGD=" + s, 5000);
            // Removed only after its own delete succeeds. If a delete throws, that slot and the
            // rest keep their marks.
            delivered.remove(s);
        }
    }

    @Override public Sent send(String to, String text, boolean report) throws IOException {
        List<Pdu.Submit> parts;
        synchronized (this) {
            // Only the reference counter is guarded. The parts themselves go out through the port,
            // whose methods are synchronized.
            parts = Pdu.submit(to, text, nextReference++ & 0xFF, report);
        }
        List<String> keys = new ArrayList<>();
        for (Pdu.Submit s : parts) {
            List<String> answer = at.commandWithPayload("AT+CMGS=" + s.tpduLength, s.hex, 60_000);
            Integer mr = messageReference(answer);
            // A part whose confirmation carries no readable MR gets no key. The returned key list
            // can then be shorter than the part count.
            if (report && mr != null) keys.add(Modem.reportKey(to, mr));
        }
        return new Sent(parts.size(), keys);
    }

    /** The message reference from the modem's "+CMGS: &lt;mr&gt;" confirmation — it is also the
     *  MR stamped into the delivery report that follows. */
    static Integer messageReference(List<String> answer) {
        for (String line : answer) {
            if (!line.startsWith("+CMGS:")) continue;
            try { return Integer.parseInt(line.substring(6).split(",")[0].trim()); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    @Override public String describe() { return "AT modem on " + port; }

    @Override public void close() {
        poller.shutdownNow();
        if (at != null) at.close();
    }
}
