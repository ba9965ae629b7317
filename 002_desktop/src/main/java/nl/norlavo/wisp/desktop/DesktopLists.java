package nl.norlavo.wisp.desktop;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.lists.ListText;
import nl.norlavo.wisp.lists.SharedList;

/**
 * The desktop front over shared lists: edits and merges run on one worker
 * thread, sends on another.
 */
public final class DesktopLists {

    private final WispDesktop wisp;
    /**
     * All reads and writes of lists go through this one thread, so edits, merges and send
     * bookkeeping never interleave.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(r -> daemon(r, "lists"));
    /**
     * Sends run apart so a slow transport doesn't hold up edits.
     */
    private final ExecutorService sends = Executors.newSingleThreadExecutor(r -> daemon(r, "list-sends"));
    private final SecureRandom random = new SecureRandom();

    DesktopLists(WispDesktop wisp) { this.wisp = wisp; }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private String key(String chat) { return wisp.normalize(chat); }

    public List<SharedList> lists(String chat) {
        List<SharedList> out = new ArrayList<>();
        for (byte[] b : wisp.store.lists(key(chat)).values()) try {
            out.add(SharedList.parse(b));
        } catch (IllegalArgumentException ignored) {}   // one bad row mustn't take the rest
        return out;
    }

    public SharedList list(String chat, int id) {
        for (SharedList l : lists(chat)) if (l.id == id) return l;
        return null;
    }

    private void save(String chat, SharedList l) throws Exception {
        wisp.store.putList(key(chat), l.id, l.serialize());
    }

    /** Create a list and report its new id (0 when saving fails). */
    public void create(String chat, String title, Consumer<Integer> then) {
        work.execute(() -> {
            int id;
            do { id = random.nextInt(); }
            while (id == 0 || list(chat, id) != null);
            try {
                save(chat, SharedList.start(id, title));
                wisp.changed();
                then.accept(id);
            } catch (Exception e) { then.accept(0); }
        });
    }

    /** Local edit: visible at once, lands in the history at the next send. */
    public void change(String chat, int id, Consumer<SharedList> edit) {
        work.execute(() -> {
            SharedList l = list(chat, id);
            if (l == null) return;
            edit.accept(l);
            try { save(chat, l); } catch (Exception ignored) {}
            wisp.changed();
        });
    }

    /** A list text arrived: apply it. */
    void received(String chat, byte[] listText) {
        List<byte[]> one = new ArrayList<>();
        one.add(listText);
        replay(chat, one);
    }

    /** Apply list texts in order; a text for an unknown list id starts a joined list. */
    public void replay(String chat, List<byte[]> listTexts) {
        if (listTexts.isEmpty()) return;
        work.execute(() -> {
            boolean changed = false;
            for (byte[] b : listTexts) try {
                ListText text = ListText.parse(b);
                SharedList l = list(chat, text.listId);
                // A list not yet known here is joined from the first text that names it.
                if (l == null) l = SharedList.joining(text.listId);
                if (l.apply(text)) { save(chat, l); changed = true; }
            } catch (IllegalArgumentException ignored) {           // not a list text
            } catch (Exception ignored) {}                          // one bad row mustn't kill the loop
            if (changed) wisp.changed();
        });
    }

    /**
     * Send what is pending, or the whole list when sync is set or it was never
     * sent. done gets the send's outcome; false when the list is gone, true when
     * nothing is pending.
     */
    public void send(String chat, int listId, boolean sync, String frame, Consumer<Boolean> done) {
        work.execute(() -> {
            SharedList before = list(chat, listId);
            if (before == null) { done.accept(false); return; }
            // The copy takes the send's bookkeeping, while before stays as the state to restore on
            // failure.
            SharedList next = before.copy();
            long now = wisp.now();
            ListText text = sync || !before.everSent() ? next.snapshot(now, frame) : next.changes(now, frame);
            if (text == null) { done.accept(true); return; }   // nothing pending
            byte[] payload = text.serialize();
            // Saved before sending, so edits made during the send build on the sent state.
            try { save(chat, next); }
            catch (Exception e) { done.accept(false); return; }
            wisp.changed();
            sends.execute(() -> {
                boolean ok = wisp.engine.sendList(chat, payload, null);
                // Restoring goes back onto the work thread, keeping list writes on one thread.
                if (!ok) work.execute(() -> putBack(chat, before, next));
                wisp.changed();
                done.accept(ok);
            });
        });
    }

    /** Undo a failed send's bookkeeping, unless the list was edited since. */
    private void putBack(String chat, SharedList before, SharedList sent) {
        SharedList now = list(chat, before.id);
        if (now == null) return;
        try {
            // Only when the stored list still equals what was sent; a later edit wins and the
            // failed changes stay marked as sent.
            if (Arrays.equals(now.serialize(), sent.serialize())) save(chat, before);
        } catch (Exception ignored) {}
        wisp.changed();
    }

    /** Deleting is local; nothing is sent. */
    public void delete(String chat, int id) {
        work.execute(() -> { wisp.store.deleteList(key(chat), id); wisp.changed(); });
    }

    /**
     * What sending it now costs: SMS parts with the user's note, and the free
     * bytes left without it. A list already in sync costs nothing.
     */
    public static int[] costAndRoom(SharedList l, String frame, long now) {
        // Nothing unsent on a list that was sent before means no cost and no room figure.
        if (l == null || (l.unsent() == 0 && l.everSent()))
            return new int[]{0, 0};
        // Both use copies, so computing the cost never marks anything as sent.
        ListText full = l.everSent() ? l.copy().changes(now, frame) : l.copy().snapshot(now, frame);
        ListText bare = l.everSent() ? l.copy().changes(now, null) : l.copy().snapshot(now, null);
        return new int[]{full == null ? 0 : ListText.smsCount(full.serialize()),
                bare == null ? 0 : ListText.freeBytes(bare.serialize())};
    }

    /** The list id an attachment carries after its type byte, or 0 for
     * anything that is not a well-formed list text. */
    public static int listIdOf(byte[] attachment) {
        // Under 7 bytes, or a first byte other than 0x0A, is not a list text; the rest after that
        // byte is parsed.
        if (attachment == null || attachment.length < 7 || (attachment[0] & 0xFF) != Attachment.KIND_LIST) return 0;
        try { return ListText.parse(Arrays.copyOfRange(attachment, 1, attachment.length)).listId; }
        catch (RuntimeException e) { return 0; }
    }
}
