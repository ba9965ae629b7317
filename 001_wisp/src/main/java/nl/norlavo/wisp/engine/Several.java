/*
 * Bundles up to sixteen typed items into one byte string and reads it back. Each item's kind and
 * its last and skippable flags share one head byte. Every item but the last carries a varint
 * length, and the last runs to the end of the data. content() wraps the result as sealed content
 * of the several kind. parse() stops early with an empty, newer result when it meets the reserved
 * head bit.
 */
package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several things as one sealed message, carried as items.
 *
 * Data: repeated, each a head byte (low five bits the kind, bit 5 last, bit 6
 * skippable, top bit reserved), a length for every item but the last, then
 * the item's data. Up to sixteen items.
 */
public final class Several {
    private Several() {}

    /** A plain text: the item's whole content. */
    public static final int TEXT = 0x00;

    /**
     * Bits 5 and 6 of the head byte sit above KIND_MASK, so they never overlap a kind.
     */
    public static final int LAST = 0x20;
    public static final int SKIPPABLE = 0x40;

    // The low bits hold the kind; the top bit is reserved.
    private static final int KIND_MASK = 0x1F;
    /**
     * Only parse() tests this bit. data() never sets it, because kinds are capped at 0x1F.
     */
    private static final int RESERVED = 0x80;

    public static final int MAX_ITEMS = 16;

    /**
     * Caps a parsed length at three 7-bit groups, so item lengths up to 2^21 - 1 = 2097151 can be
     * read.
     */
    private static final int MAX_LENGTH_BYTES = 3;

    public static final class Item {
        public final int kind;
        public final byte[] data;
        public final boolean skippable;

        public Item(int kind, byte[] data) {
            this(kind, data, false);
        }

        /**
         * Allows kinds 0 to 31 except request and several, so an item can never nest another
         * bundle. The data is cloned, so the item can't be changed through the caller's array.
         */
        public Item(int kind, byte[] data, boolean skippable) {
            if (kind < 0 || kind > KIND_MASK || kind == Sealed.KIND_REQUEST || kind == Sealed.KIND_SEVERAL) {
                throw new IllegalArgumentException("Not an item's kind: " + kind);
            }
            this.kind = kind;
            this.data = data.clone();
            this.skippable = skippable;
        }

        public static Item text(String text) {
            return new Item(TEXT, text.getBytes(StandardCharsets.UTF_8));
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        public byte[] kindAndData() {
            byte[] out = new byte[1 + data.length];
            out[0] = (byte) kind;
            System.arraycopy(data, 0, out, 1, data.length);
            return out;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item i && i.kind == kind && i.skippable == skippable
                    && Arrays.equals(i.data, data);
        }

        @Override
        public int hashCode() {
            // 2 * kind + flag is distinct for every pair of kind and skippable, so items that
            // differ only in skippable usually hash apart.
            return 31 * (2 * kind + (skippable ? 1 : 0)) + Arrays.hashCode(data);
        }
    }

    /**
     * Example: a text item "hi" followed by a kind-1 item {7} encodes as 0x00 0x02 'h' 'i' 0x21
     * 0x07. The second head is kind 1 ORed with LAST, and it carries no length.
     */
    public static byte[] data(List<Item> items) {
        if (items.isEmpty() || items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException(items.size() + " items");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            boolean last = i == items.size() - 1;
            out.write(item.kind | (last ? LAST : 0) | (item.skippable ? SKIPPABLE : 0));
            if (!last) {
                varint(out, item.data.length);
            }
            out.write(item.data, 0, item.data.length);
        }
        return out.toByteArray();
    }

    /** As sealed content. */
    public static byte[] content(List<Item> items) {
        return Sealed.content(Sealed.KIND_SEVERAL, data(items));
    }

    /** The parsed items, or none and {@code newer} if a reserved bit was set. */
    public static final class Parsed {
        public final List<Item> items;
        /** Whether the data used a bit this version doesn't know. */
        public final boolean newer;

        private Parsed(List<Item> items, boolean newer) {
            this.items = items;
            this.newer = newer;
        }
    }

    /**
     * Reads heads until one has LAST set. If the data ends before that, it throws, so a valid
     * string always ends with a last-marked item.
     */
    public static Parsed parse(byte[] data) {
        List<Item> items = new ArrayList<>();
        int at = 0;
        while (true) {
            if (at >= data.length) {
                throw new IllegalArgumentException("No last item");
            }
            int head = data[at++] & 0xFF;
            // Checked before anything else in the head, so unknown data gives an empty list
            // instead of an error.
            if ((head & RESERVED) != 0) {
                // Written by a newer version: nothing here this reader can use.
                return new Parsed(List.of(), true);
            }
            int kind = head & KIND_MASK;
            boolean skippable = (head & SKIPPABLE) != 0;
            if (kind == Sealed.KIND_REQUEST || kind == Sealed.KIND_SEVERAL) {
                throw new IllegalArgumentException("Kind " + kind + " can't be an item");
            }
            // Checked before adding, so a seventeenth head throws even when it is marked last.
            if (items.size() == MAX_ITEMS) {
                throw new IllegalArgumentException("Too many items");
            }
            if ((head & LAST) != 0) {
                // The last item takes every remaining byte, possibly none.
                items.add(new Item(kind, Arrays.copyOfRange(data, at, data.length), skippable));
                return new Parsed(List.copyOf(items), false);
            }
            long length = 0;
            int shift = 0;
            while (true) {
                // Decodes a little-endian varint of 7-bit groups. For example, 0x96 0x01 gives
                // 0x16 | (1 << 7) = 150, and a fourth group throws.
                if (at >= data.length || shift >= 7 * MAX_LENGTH_BYTES) {
                    throw new IllegalArgumentException("Bad length");
                }
                int b = data[at++] & 0xFF;
                length |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
            }
            // Compared as a long, so no large decoded length can wrap before the bounds check.
            if (length > data.length - at) {
                throw new IllegalArgumentException("Item past the end");
            }
            items.add(new Item(kind, Arrays.copyOfRange(data, at, at + (int) length), skippable));
            at += (int) length;
        }
    }

    /**
     * Writes 7 bits per byte, low first, with the top bit marking that more follow. For example,
     * 300 becomes 0xAC 0x02.
     */
    private static void varint(ByteArrayOutputStream out, int v) {
        while (v >= 0x80) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }
}
