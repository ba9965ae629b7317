package nl.norlavo.wisp.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestoreMessagesTest {
    /** A store holding message 1 at date 10 (text, no voice) and message 2 at date 20 (both). */
    static final class Store implements RestoreMessages.Target {
        final List<String> calls = new ArrayList<>();
        final boolean plain;

        Store(boolean plain) { this.plain = plain; }

        public Long existing(String address, long date) { return date < 30 ? Long.valueOf(date / 10) : null; }
        public boolean hasText(long id) { return id == 2; }
        public boolean supports(int type) { return type == 1; }
        public boolean hasAttachment(long id, int type) { return id == 2; }
        public Long insert(String address, long date, boolean outgoing) { return date; }
        public void put(long id, String text, boolean withText, int type, byte[] a, boolean kept) {
            calls.add("put " + id + " " + (withText ? text : "-") + " " + type + " " + (a != null) + " " + kept);
        }
        public void mark(long id, int flags) { calls.add("mark " + id + " " + flags); }
        public boolean plainTexts() { return plain; }
        public boolean hasPlain(String address, long date, boolean outgoing, String body) { return date == 40; }
        public boolean insertPlain(String address, long date, boolean outgoing, String body, int flags) {
            calls.add("plain " + date + " " + body + " " + flags);
            return true;
        }
    }

    private static final List<BackupContent.Message> MESSAGES = List.of(
            msg(10, "old", 1, 1), msg(20, "both", 1, 1), msg(30, "new", 1, 9), msg(31, "song", 3, 1),
            msg(40, "there", 0, 0), msg(41, "hi", 0, 2));

    private static BackupContent.Message msg(long date, String body, int type, int flags) {
        return new BackupContent.Message("+31", date, false, body, type, type == 0 ? null : new byte[] {1}, flags);
    }

    @Test
    void onlyWhatIsMissingIsRestored() throws Exception {
        Store store = new Store(true);
        assertEquals(3, RestoreMessages.apply(MESSAGES, store));
        assertEquals(List.of("put 1 old 1 true false",
                "put 30 new 1 true false", "mark 30 9",
                "put 31 song 0 false true", "mark 31 1",
                "plain 41 hi 2"), store.calls);
    }

    @Test
    void plainTextsOnlyWhenTheTargetWantsThem() throws Exception {
        Store store = new Store(false);
        RestoreMessages.apply(MESSAGES, store);
        assertTrue(store.calls.stream().noneMatch(c -> c.startsWith("plain")));
    }
}
