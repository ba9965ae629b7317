package nl.norlavo.wisp.lists;

import java.io.ByteArrayOutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames;

/**
 * What a list payload means inside.
 *
 * Two kinds:
 *
 *  - A SNAPSHOT is the whole list: title and every item with its state.
 *  - A CHANGES payload carries what happened: adds, marks, set-all-done,
 *    rename.
 *
 * Body: [format u8][op u8][listId i32][seq v][seen v][clock v][time i32]
 * [hash 4 bytes][flags u8], then —
 *
 *   snapshot: title text1, titleClock v, titleWho u8, count v, names,
 *             count* [id v][flags u8][doneAt i32 if done][clock v][originSeq v].
 *             flags: bit0 done, bit1 who stamped the done state, bit2 who added.
 *   changes:  only what the flags promise:
 *               title   (bit0): text1
 *               adds    (bit1): firstNumber v, count v, names
 *               marks   (bit2): count v, count* [itemId * 2 + done v]
 *               set-all (bit3): done u8, exceptCount v, exceptCount* [id v]
 *   note      (bit4): the rest of the bytes, UTF-8 or, with bit6, a model
 *               number u8 followed by the compressed text.
 *   names     : with bit5 a model number u8, length v and the compressed
 *               joined names; otherwise each name as text1.
 *
 * text1 is a length u8 followed by UTF-8.
 */
public final class ListText {
    public static final int FORMAT = 1;

    public static final int SNAPSHOT = 1;
    public static final int CHANGES = 2;

    // Flag bits shared by snapshots and change sets. Anything above bit 6
    // fails the parse.
    static final int F_TITLE = 1, F_ADDS = 1 << 1, F_MARKS = 1 << 2, F_BULK = 1 << 3;
    static final int F_NOTE = 1 << 4;
    static final int F_NAMES_COMPRESSED = 1 << 5;
    static final int F_NOTE_COMPRESSED = 1 << 6;
    public static final int MAX_NAME_BYTES = 60;
    public static final int MAX_TITLE_BYTES = 40;
    public static final int MAX_ITEMS = 500;

    public final int op;
    // Which list this is.
    public final int listId;
    /**
     * time is sent as four bytes and read back unsigned, so it covers 0 to 4294967295; larger
     * values are cut to their low 32 bits on write.
     */
    public final long seq, seen, clock, time;
    // Four hash bytes written with the payload.
    public final byte[] hash;

    // --- Snapshot -----------------------------------------------------------

    public final long titleClock;
    public final int titleWho;
    public final List<ItemState> items;

    // --- Change set ---------------------------------------------------------

    public final long firstNumber;
    public final List<String> adds;
    public final List<Mark> marks;
    // Non-null → set every item to this state, except the exceptions.
    public final Boolean bulkDone;
    public final List<Long> except;

    public final String title;
    public final String note;

    /**
     * Item ids carry who made them in the lowest bit, so both sides can number
     * new items without coordinating.
     */
    public static long id(long number, int who) { return number * 2 + who; }
    /**
     * Only the lowest bit of the id is read, so the result is always 0 or 1.
     */
    public static int who(long id) { return (int) (id & 1); }

    public static final class Mark {
        public final long id;
        public final boolean done;
        public Mark(long id, boolean done) { this.id = id; this.done = done; }
    }

    /**
     * One item. The two who-fields say who stamped its done state and who
     * added it.
     */
    public static final class ItemState {
        public final long id;
        public final String name;
        public final boolean done;
        public final long doneAt;
        public final long stampClock;
        public final int stampWho;
        public final int originWho;
        public final long originSeq;

        public ItemState(long id, String name, boolean done, long doneAt,
                         long stampClock, int stampWho, int originWho, long originSeq) {
            this.id = id;
            this.name = name;
            this.done = done;
            this.doneAt = doneAt;
            this.stampClock = stampClock;
            this.stampWho = stampWho;
            this.originWho = originWho;
            this.originSeq = originSeq;
        }
    }

    private ListText(int op, int listId, long seq, long seen, long clock, long time,
                     byte[] hash, long titleClock, int titleWho, List<ItemState> items,
                     String title, long firstNumber, List<String> adds, List<Mark> marks,
                     Boolean bulkDone, List<Long> except, String note) {
        this.op = op;
        this.listId = listId;
        this.seq = seq;
        this.seen = seen;
        this.clock = clock;
        this.time = time;
        this.hash = hash;
        this.titleClock = titleClock;
        this.titleWho = titleWho;
        this.items = items;
        this.title = title;
        this.firstNumber = firstNumber;
        this.adds = adds;
        this.marks = marks;
        this.bulkDone = bulkDone;
        this.except = except;
        // A blank note counts as no note.
        this.note = note == null || note.isBlank() ? null : note;
    }

    public static ListText snapshot(int listId, long seq, long seen, long clock, long time,
                                    byte[] hash, String title, long titleClock, int titleWho,
                                    List<ItemState> items, String note) {
        return new ListText(SNAPSHOT, listId, seq, seen, clock, time, hash,
                titleClock, titleWho, List.copyOf(items), title, 0, List.of(), List.of(), null, List.of(), note);
    }

    public static ListText changes(int listId, long seq, long seen, long clock, long time,
                                   byte[] hash, String title, long firstNumber,
                                   List<String> adds, List<Mark> marks,
                                   Boolean bulkDone, List<Long> except, String note) {
        return new ListText(CHANGES, listId, seq, seen, clock, time, hash,
                0, 0, List.of(), title, firstNumber,
                List.copyOf(adds), List.copyOf(marks), bulkDone,
                bulkDone == null ? List.of() : List.copyOf(except), note);
    }

    ListText withHash(byte[] h) {
        return new ListText(op, listId, seq, seen, clock, time, h, titleClock, titleWho,
                items, title, firstNumber, adds, marks, bulkDone, except, note);
    }

    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT);
        out.write(op);
        int32(out, listId);
        varint(out, seq);
        varint(out, seen);
        varint(out, clock);
        int32(out, (int) time);
        // Exactly four hash bytes are written; a shorter array makes this write throw, and a
        // longer one is cut off at four.
        out.write(hash, 0, 4);

        // The item names are compressed together. The compressed form is used
        // only when it is actually shorter, so small lists never grow.
        List<String> names = new ArrayList<>();
        if (op == SNAPSHOT) {
            for (ItemState i : items) names.add(i.name);
        } else {
            names.addAll(adds);
        }
        // Names are chosen before the flags are built, because F_NAMES_COMPRESSED depends on
        // whether compressing them pays off.
        byte[] coded = compressedNames(names);
        // A note is compressed only when the model byte plus the coded text comes out shorter than
        // its UTF-8 bytes; otherwise it stays plain.
        byte[] noteCoded = note == null ? null : compressed(note,
                note.getBytes(StandardCharsets.UTF_8).length);

        int flags = 0;
        if (op == CHANGES && title != null) flags |= F_TITLE;
        if (op == CHANGES && !adds.isEmpty()) flags |= F_ADDS;
        if (op == CHANGES && !marks.isEmpty()) flags |= F_MARKS;
        if (op == CHANGES && bulkDone != null) flags |= F_BULK;
        // Only change sets get the title, adds, marks and bulk flags, because a snapshot always
        // writes all of its parts in a fixed order.
        if (note != null) flags |= F_NOTE | (noteCoded != null ? F_NOTE_COMPRESSED : 0);
        if (coded != null) flags |= F_NAMES_COMPRESSED;
        out.write(flags);

        if (op == SNAPSHOT) {
            text(out, title, MAX_TITLE_BYTES);
            varint(out, titleClock);
            out.write(titleWho);
            varint(out, items.size());
            names(out, names, coded);
            for (ItemState i : items) {
                varint(out, i.id);
                // stampWho and originWho must be 0 or 1, or they would spill into other bits; the
                // parser rejects any item flags above 0b111.
                out.write((i.done ? 1 : 0) | (i.stampWho << 1) | (i.originWho << 2));
                // doneAt is only written for done items, and parse only reads it under the same
                // condition, so the two must stay in step.
                if (i.done) int32(out, (int) i.doneAt);
                varint(out, i.stampClock);
                varint(out, i.originSeq);
            }
        } else {
            if ((flags & F_TITLE) != 0) text(out, title, MAX_TITLE_BYTES);
            if ((flags & F_ADDS) != 0) {
                varint(out, firstNumber);
                varint(out, adds.size());
                names(out, names, coded);
            }
            if ((flags & F_MARKS) != 0) {
                varint(out, marks.size());
                // A mark packs the id and the done state the same way ids pack who made them: for
                // example, id 7 done becomes 15.
                for (Mark m : marks) varint(out, m.id * 2 + (m.done ? 1 : 0));
            }
            if ((flags & F_BULK) != 0) {
                out.write(bulkDone ? 1 : 0);
                varint(out, except.size());
                for (long e : except) varint(out, e);
            }
        }
        // Last and without a length: the note owns the rest of the bytes.
        if (note != null) {
            // The model number goes first so the parser knows how to
            // decompress the text.
            if (noteCoded != null) {
                // Only the current model is written, while the parser accepts any model known to
                // TextModel.byNumber.
                out.write(TextModel.one().number);
                out.write(noteCoded, 0, noteCoded.length);
            } else {
                byte[] b = note.getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    public static ListText parse(byte[] data) {
        Reader r = new Reader(data);
        if (r.u8() != FORMAT) throw new IllegalArgumentException("List format");
        int op = r.u8();
        int listId = r.int32();
        long seq = r.varint();
        long seen = r.varint();
        long clock = r.varint();
        long time = r.int32() & 0xFFFFFFFFL;
        byte[] hash = r.bytes(4);
        int flags = r.u8();
        // Bits 0 to 6 are defined, so any value from 128 up is rejected; flags that do not apply
        // to the op are ignored.
        if (flags > 0b01111111) throw new IllegalArgumentException("List flags");
        boolean namesCoded = (flags & F_NAMES_COMPRESSED) != 0;
        ListText t;
        if (op == SNAPSHOT) {
            String title = r.text(MAX_TITLE_BYTES);
            long titleClock = r.varint();
            int titleWho = r.who();
            long count = r.varint();
            // The count is capped before the (int) cast and before allocating, so a huge varint
            // cannot overflow or blow up memory.
            if (count > MAX_ITEMS) throw new IllegalArgumentException("Too many items");
            List<String> names = r.names((int) count, namesCoded);
            List<ItemState> items = new ArrayList<>();
            for (int n = 0; n < count; n++) {
                long id = r.varint();
                int f = r.u8();
                if (f > 0b111) throw new IllegalArgumentException("Item flags");
                boolean done = (f & 1) != 0;
                // The mask reads doneAt back as unsigned, matching how time is read.
                long doneAt = done ? r.int32() & 0xFFFFFFFFL : 0;
                // Arguments run left to right, so stampClock is read before originSeq, which
                // matches the write order in serialize().
                items.add(new ItemState(id, names.get(n), done, doneAt,
                        r.varint(), (f >> 1) & 1, (f >> 2) & 1, r.varint()));
            }
            // The note always comes last, because it takes every remaining byte.
            String note = (flags & F_NOTE) != 0 ? r.note((flags & F_NOTE_COMPRESSED) != 0) : null;
            t = snapshot(listId, seq, seen, clock, time, hash, title, titleClock, titleWho, items, note);
        } else if (op == CHANGES) {
            String title = (flags & F_TITLE) != 0 ? r.text(MAX_TITLE_BYTES) : null;
            long first = 0;
            List<String> adds = List.of();
            if ((flags & F_ADDS) != 0) {
                first = r.varint();
                long count = r.varint();
                if (count > MAX_ITEMS) throw new IllegalArgumentException("Too many items");
                adds = r.names((int) count, namesCoded);
            }
            List<Mark> marks = new ArrayList<>();
            if ((flags & F_MARKS) != 0) {
                long count = r.varint();
                if (count > MAX_ITEMS) throw new IllegalArgumentException("Too many marks");
                for (int n = 0; n < count; n++) {
                    long v = r.varint();
                    marks.add(new Mark(v / 2, (v & 1) != 0));
                }
            }
            Boolean bulk = null;
            List<Long> except = new ArrayList<>();
            if ((flags & F_BULK) != 0) {
                int d = r.u8();
                if (d > 1) throw new IllegalArgumentException("Bulk");
                bulk = d == 1;
                long count = r.varint();
                if (count > MAX_ITEMS) throw new IllegalArgumentException("Too many exceptions");
                for (int n = 0; n < count; n++) except.add(r.varint());
            }
            String note = (flags & F_NOTE) != 0 ? r.note((flags & F_NOTE_COMPRESSED) != 0) : null;
            t = changes(listId, seq, seen, clock, time, hash, title, first, adds, marks, bulk, except, note);
        } else {
            throw new IllegalArgumentException("List op " + op);
        }
        // Trailing bytes can only appear when no note was present, and they fail the parse rather
        // than being ignored.
        if (!r.done()) throw new IllegalArgumentException("Bytes left");
        return t;
    }

    /**
     * Names are packed with ", ". A name carrying it would shatter on
     * re-parse, so when any name contains it the whole set is packed with
     * "\n" instead.
     */
    static String joinNames(List<String> names) {
        // A single name holding ", " switches the whole set to "\n", and splitNames picks the
        // separator by looking for "\n". A name that itself contains "\n" still breaks the count
        // check on parse.
        for (String n : names) if (n.contains(", ")) return String.join("\n", names);
        return String.join(", ", names);
    }

    /** Undo joinNames(). */
    static String[] splitNames(String all) {
        return all.split(all.contains("\n") ? "\n" : ", ", -1);
    }

    /**
     * The compressed names, or null when compressing them doesn't come out
     * shorter than writing each name on its own.
     */
    private static byte[] compressedNames(List<String> names) {
        if (names.isEmpty()) return null;
        List<String> cutNames = new ArrayList<>();
        for (String n : names) cutNames.add(cut(n, MAX_NAME_BYTES));
        int plain = 0;
        // Each plain name costs one length byte plus its UTF-8 bytes; for example "milk" and
        // "eggs" come to 10 bytes.
        for (String n : cutNames) plain += 1 + n.getBytes(StandardCharsets.UTF_8).length;
        // plain - 1 is passed, so compressed() may only return coded bytes with length of at most
        // plain - 3, counting its own model byte; this check is then tightened by the length
        // varint below.
        byte[] coded = compressed(joinNames(cutNames), plain - 1);
        if (coded == null) return null;
        // This matches the varint length written in names(): one byte below 128, and two for
        // anything the 4096-byte cap can produce.
        int lengthBytes = coded.length < 128 ? 1 : 2;
        return 1 + lengthBytes + coded.length < plain ? coded : null;
    }

    private static byte[] compressed(String text, int plainBytes) {
        // Very long text isn't compressed at all.
        if (text.getBytes(StandardCharsets.UTF_8).length > TextCompression.MAX_BYTES) return null;
        byte[] coded = TextCompression.compress(TextModel.one(), text);
        // The leading 1 stands for the model byte written before the coded bytes.
        return 1 + coded.length < plainBytes ? coded : null;
    }

    private static void names(ByteArrayOutputStream out, List<String> names, byte[] coded) {
        if (coded != null) {
            out.write(TextModel.one().number);
            varint(out, coded.length);
            out.write(coded, 0, coded.length);
        } else {
            for (String n : names) text(out, n, MAX_NAME_BYTES);
        }
    }

    /** The serialised list, in text messages. */
    public static int smsCount(byte[] listText) {
        // One byte more than the list text itself.
        return Frames.sealedSmsCount(1 + listText.length);
    }

    /**
     * Bytes the list could still grow by before the sealed payload needs more
     * room.
     */
    public static int freeBytes(byte[] listText) {
        int content = 1 + listText.length;
        // 52 bytes of the sealed payload are subtracted here before comparing it with the content.
        int padded = Frames.sealedPayloadBytes(content) - 52;
        // Never negative, so a caller can treat 0 as "already full".
        return Math.max(0, padded - content - 1);
    }

    public String label() {
        List<String> parts = new ArrayList<>();
        if (op == SNAPSHOT) {
            int open = 0;
            for (ItemState i : items) if (!i.done) open++;
            parts.add(title + " · " + items.size() + (items.size() == 1 ? " item" : " items")
                    + (open != items.size() ? ", " + open + " to do" : ""));
        } else {
            if (title != null) parts.add("renamed to " + title);
            if (!adds.isEmpty()) parts.add("+ " + String.join(", ", adds));
            int ticks = 0, unticks = 0;
            for (Mark m : marks) { if (m.done) ticks++; else unticks++; }
            if (ticks > 0) parts.add("✓ " + ticks);
            if (unticks > 0) parts.add("↺ " + unticks);
            if (bulkDone != null) {
                String what = (bulkDone ? "✓ Everything" : "↺ Everything");
                parts.add(except.isEmpty() ? what : what + " but " + except.size());
            }
        }
        String line = "🛒 " + String.join(" · ", parts);
        // Cut to 159 characters plus "…", giving 160 in all; a surrogate pair at the cut can be
        // split.
        if (line.length() > 160) line = line.substring(0, 159) + "…";
        // The note goes on its own line above the summary and is not cut to length.
        return note == null ? line : note + "\n" + line;
    }

    public static String labelOf(byte[] data) {
        try {
            // Any parse failure gives null here instead of an exception, so callers can show bytes
            // of unknown origin.
            return parse(data).label();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the payload parses as a snapshot. */
    public static boolean isSnapshot(byte[] data) {
        try {
            return parse(data).op == SNAPSHOT;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether the payload parses and carries a note. */
    public static boolean hasNote(byte[] data) {
        try {
            return parse(data).note != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static void varint(ByteArrayOutputStream out, long v) {
        // Negative values are refused, because the shift loop would never reach a single byte for
        // them.
        if (v < 0) throw new IllegalArgumentException("Negative");
        while (v >= 0x80) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void text(ByteArrayOutputStream out, String s, int max) {
        byte[] b = cut(s, max).getBytes(StandardCharsets.UTF_8);
        // The length byte holds the cut byte count, which never exceeds max (at most 60), so it
        // fits in one byte.
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    // Cut at a code point boundary, so a character is never split into
    // broken bytes.
    public static String cut(String s, int max) {
        if (s.getBytes(StandardCharsets.UTF_8).length <= max) return s;
        StringBuilder b = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // A code point takes 1 to 4 UTF-8 bytes, and the loop stops before the first one that
            // would go over max.
            int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > max) break;
            b.appendCodePoint(cp);
            bytes += n;
            i += Character.charCount(cp);
        }
        return b.toString();
    }

    private static final class Reader {
        private final byte[] d;
        private int i;

        Reader(byte[] d) { this.d = d; }

        boolean done() { return i >= d.length; }

        int u8() {
            if (i >= d.length) throw new IllegalArgumentException("Too short");
            return d[i++] & 0xFF;
        }

        int who() {
            int w = u8();
            if (w > 1) throw new IllegalArgumentException("Who " + w);
            return w;
        }

        int int32() { return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8(); }

        long varint() {
            long v = 0;
            // At most nine bytes (63 bits) are read, so a run of continuation bytes fails instead
            // of overflowing.
            for (int shift = 0; shift < 63; shift += 7) {
                int b = u8();
                v |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return v;
            }
            throw new IllegalArgumentException("Varint too long");
        }

        byte[] bytes(int n) {
            // bytes(n) is bounds-checked first, so a negative length from a cast varint, or a
            // length past the end, throws before any copy.
            if (n < 0 || i + n > d.length) throw new IllegalArgumentException("Too short");
            byte[] out = Arrays.copyOfRange(d, i, i + n);
            i += n;
            return out;
        }

        String text(int max) {
            int n = u8();
            if (n > max) throw new IllegalArgumentException("Text too long");
            String s = new String(bytes(n), StandardCharsets.UTF_8);
            // A blank title or name is refused, so a title written blank fails on parse.
            if (s.isBlank()) throw new IllegalArgumentException("Empty name");
            return s;
        }

        // The other half of names() in serialize(). Compressed names are
        // length-prefixed and split back with ListText.splitNames.
        List<String> names(int count, boolean coded) {
            List<String> out = new ArrayList<>();
            if (count == 0) return out;
            if (!coded) {
                for (int n = 0; n < count; n++) out.add(text(MAX_NAME_BYTES));
                return out;
            }
            TextModel model = TextModel.byNumber(u8());
            if (model == null) throw new IllegalArgumentException("Newer compression model");
            byte[] packedNames = bytes((int) varint());
            String all;
            try {
                all = TextCompression.decompress(model, packedNames);
            } catch (CharacterCodingException e) {
                throw new IllegalArgumentException("Names don't decode", e);
            }
            // A single name is taken whole, so it cannot be split by a separator it happens to
            // contain.
            String[] parts = count == 1 ? new String[] {all} : ListText.splitNames(all);
            if (parts.length != count) throw new IllegalArgumentException("Names don't match the count");
            for (String p : parts) {
                if (p.isBlank() || p.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
                    throw new IllegalArgumentException("Bad name");
                }
                out.add(p);
            }
            return out;
        }

        /**
         * The rest is the note: plain UTF-8, or a model number followed by the
         * compressed text.
         */
        String note(boolean coded) {
            // Everything that is left belongs to the note, which is why the note must be read
            // last.
            byte[] rest = bytes(d.length - i);
            if (!coded) return new String(rest, StandardCharsets.UTF_8);
            if (rest.length < 1) throw new IllegalArgumentException("Note");
            TextModel model = TextModel.byNumber(rest[0] & 0xFF);
            if (model == null) throw new IllegalArgumentException("Newer compression model");
            try {
                return TextCompression.decompress(model, Arrays.copyOfRange(rest, 1, rest.length));
            } catch (CharacterCodingException e) {
                throw new IllegalArgumentException("Note doesn't decode", e);
            }
        }
    }
}
