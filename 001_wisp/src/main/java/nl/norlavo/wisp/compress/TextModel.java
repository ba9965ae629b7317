package nl.norlavo.wisp.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A frozen order-2 context model: which bytes are likely to follow which.
 *
 * <p>Both ends carry the same model, so it is never sent. A byte it has never
 * seen is still encoded and decoded exactly, only at a higher cost.
 */
public final class TextModel {
    /** The end-of-text symbol. */
    public static final int END = 256;
    /**
     * 256 byte values plus END.
     */
    public static final int SYMBOLS = END + 1;

    /** Two virtual characters stand in for the start of the text. */
    static final int START = 256;

    /** The model's number, as stored in its header. */
    public final int number;

    /** One context as read from disk. */
    static final class Context {
        final int[] symbols;
        final int[] counts;
        final int escape;

        Context(int[] symbols, int[] counts, int escape) {
            this.symbols = symbols;
            this.counts = counts;
            this.escape = escape;
        }
    }

    final Context order0;

    /** Slots are keyed by the character just seen. */
    final Context[] order1 = new Context[SYMBOLS];

    /** Keyed by {@code before * SYMBOLS + previous}. */
    final Map<Integer, Context> order2 = new HashMap<>();

    private static volatile TextModel one;

    private TextModel(int number, DataInputStream in) throws IOException {
        // Header: three magic bytes, the model number, then order 2 as the highest context order.
        if (in.readUnsignedByte() != 'W' || in.readUnsignedByte() != 'T' || in.readUnsignedByte() != 'M') {
            throw new IOException("Not a text model");
        }
        if (in.readUnsignedByte() != number || in.readUnsignedByte() != 2) {
            throw new IOException("Unexpected model");
        }
        this.number = number;

        if (in.readInt() != 1) {
            throw new IOException("Order 0 has one context");
        }
        order0 = context(in);

        int order1Count = in.readInt();
        for (int i = 0; i < order1Count; i++) {
            int id = in.readUnsignedShort();
            // Ids above 256 would index past order1; the order-2 keys are not range-checked.
            if (id >= SYMBOLS) {
                throw new IOException("Bad context");
            }
            order1[id] = context(in);
        }

        int order2Count = in.readInt();
        for (int i = 0; i < order2Count; i++) {
            int key = in.readInt();
            order2.put(key, context(in));
        }
        // Any bytes after the last context reject the file, so a truncated or joined file is not
        // half-read.
        if (in.read() != -1) {
            throw new IOException("Trailing bytes");
        }
    }

    private static Context context(DataInputStream in) throws IOException {
        // The escape count is one byte and each symbol count is one byte, so the total stays far
        // below MAX_TOTAL.
        int escape = in.readUnsignedByte();
        int n = in.readUnsignedShort();
        int[] symbols = new int[n], counts = new int[n];
        for (int i = 0; i < n; i++) {
            symbols[i] = in.readUnsignedShort();
            counts[i] = in.readUnsignedByte();
            // Symbols must be strictly increasing, which rules out duplicates; the coders rely on
            // the same order at both ends.
            if (symbols[i] >= SYMBOLS || counts[i] == 0 || (i > 0 && symbols[i] <= symbols[i - 1])) {
                throw new IOException("Bad entry");
            }
        }
        // A context that can never escape cannot represent anything unseen.
        if (escape == 0) {
            throw new IOException("Bad escape");
        }
        return new Context(symbols, counts, escape);
    }

    Context order1(int previous) {
        return order1[previous];
    }

    Context order2(int before, int previous) {
        return order2.get(before * SYMBOLS + previous);
    }

    public static TextModel one() {
        // Double-checked locking over a volatile field: the model is loaded at most once and then
        // read without a lock.
        TextModel m = one;
        if (m == null) {
            synchronized (TextModel.class) {
                m = one;
                if (m == null) {
                    one = m = load(1, "model1.bin");
                }
            }
        }
        return m;
    }

    /** The model a message names, or null if this build does not carry it. */
    public static TextModel byNumber(int number) {
        return number == 1 ? one() : null;
    }

    static byte[] resource(String name) {
        try (InputStream in = TextModel.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TextModel load(int number, String name) {
        try {
            return new TextModel(number, new DataInputStream(new ByteArrayInputStream(resource(name))));
        } catch (IOException e) {
            throw new IllegalStateException("The text model is damaged", e);
        }
    }
}
