/*
 * Codes a string's UTF-8 bytes and then an END symbol by prediction by partial matching: for each
 * symbol it tries the model's order-2, order-1 and order-0 contexts, coding either the symbol's
 * count band or an escape, and otherwise picks among the 257 symbols with equal weight. Symbols
 * escaped past in one context are excluded from the totals of later ones. decompress rebuilds the
 * same contexts and exclusions from the bytes already decoded, so each total it gives the decoder
 * equals the encoder's.
 */
package nl.norlavo.wisp.compress;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Compresses a string against a text model. The same string always produces
 * the same bytes.
 */
public final class TextCompression {
    /** The longest text, in UTF-8 bytes, that can be compressed. */
    public static final int MAX_BYTES = 4096;

    private TextCompression() {
    }

    /**
     * @throws IllegalArgumentException if the text is too long to compress
     */
    public static byte[] compress(TextModel model, String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > MAX_BYTES) {
            throw new IllegalArgumentException("Too long to compress");
        }
        ArithmeticCoder.Encoder coder = new ArithmeticCoder.Encoder();
        boolean[] excluded = new boolean[TextModel.SYMBOLS];
        // Both history slots start as START, so the first byte is coded in the contexts keyed by
        // START.
        int before = TextModel.START, previous = TextModel.START;
        // Runs one step past the last byte to code END, which tells decompress where the text
        // stops.
        for (int i = 0; i <= utf8.length; i++) {
            int symbol = i < utf8.length ? utf8[i] & 0xFF : TextModel.END;
            Arrays.fill(excluded, false);
            TextModel.Context[] contexts = {
                    model.order2(before, previous), model.order1(previous), model.order0};
            boolean coded = false;
            for (TextModel.Context context : contexts) {
                if (context == null) {
                    continue;
                }
                // total starts at escape so symbol bands are laid out from 0 and the escape band
                // lands on top, at [known, total).
                int total = context.escape, target = -1, cumulative = -1;
                for (int j = 0; j < context.symbols.length; j++) {
                    int known = context.symbols[j];
                    // Symbols a higher order already escaped past get no band here, which shrinks
                    // this context's total.
                    if (excluded[known]) {
                        continue;
                    }
                    if (known == symbol) {
                        target = total - context.escape;
                        cumulative = target + context.counts[j];
                    }
                    total += context.counts[j];
                }
                // Every symbol here is excluded: skip without spending an escape, just as
                // decompress does.
                if (total == context.escape) {
                    continue;
                }
                int known = total - context.escape;
                if (target >= 0) {
                    coder.encode(target, cumulative, total);
                    coded = true;
                    break;
                }
                // Escape: e.g. counts 3 and 5 with escape 2 give total 10 and the band [8, 10);
                // the context's symbols are then excluded for the lower orders.
                coder.encode(known, total, total);
                for (int symbolId : context.symbols) {
                    excluded[symbolId] = true;
                }
            }
            // The symbol is never excluded here, since the first context listing it unexcluded
            // would have coded it; its rank among the remaining symbols is coded, e.g. with only
            // 97 and 98 excluded, byte 99 is rank 97 of 255.
            if (!coded) {
                int target = 0, total = 0;
                for (int known = 0; known < TextModel.SYMBOLS; known++) {
                    if (excluded[known]) {
                        continue;
                    }
                    if (known < symbol) {
                        target++;
                    }
                    total++;
                }
                coder.encode(target, target + 1, total);
            }
            before = previous;
            previous = symbol;
        }
        return coder.finish();
    }

    /**
     * @throws CharacterCodingException if the stream is damaged
     */
    public static String decompress(TextModel model, byte[] coded)
            throws CharacterCodingException {
        ArithmeticCoder.Decoder coder = new ArithmeticCoder.Decoder(coded);
        // Capacity MAX_BYTES matches the longest text compress accepts, and put is guarded below.
        ByteBuffer out = ByteBuffer.allocate(MAX_BYTES);
        boolean[] excluded = new boolean[TextModel.SYMBOLS];
        int before = TextModel.START, previous = TextModel.START;
        for (; ; ) {
            Arrays.fill(excluded, false);
            TextModel.Context[] contexts = {
                    model.order2(before, previous), model.order1(previous), model.order0};
            int symbol = -1;
            for (TextModel.Context context : contexts) {
                if (context == null) {
                    continue;
                }
                int total = context.escape;
                for (int j = 0; j < context.symbols.length; j++) {
                    if (!excluded[context.symbols[j]]) {
                        total += context.counts[j];
                    }
                }
                if (total == context.escape) {
                    continue;
                }
                int target = coder.target(total);
                // A target outside [0, total) fits no band, so the stream is rejected.
                if (target < 0 || target >= total) {
                    throw broken();
                }
                int cumulative = 0;
                // If no band matches, cumulative ends at the sum of the unexcluded counts, so the
                // escape consume below repeats the encoder's [known, total).
                for (int j = 0; j < context.symbols.length && symbol < 0; j++) {
                    if (excluded[context.symbols[j]]) {
                        continue;
                    }
                    if (target < cumulative + context.counts[j]) {
                        coder.consume(cumulative, cumulative + context.counts[j], total);
                        symbol = context.symbols[j];
                    }
                    cumulative += context.counts[j];
                }
                if (symbol >= 0) {
                    break;
                }
                // The target fell in the escape band: exclude and fall back.
                coder.consume(cumulative, total, total);
                for (int symbolId : context.symbols) {
                    excluded[symbolId] = true;
                }
            }
            if (symbol < 0) {
                int total = 0;
                for (int known = 0; known < TextModel.SYMBOLS; known++) {
                    if (!excluded[known]) {
                        total++;
                    }
                }
                int target = coder.target(total);
                if (target < 0 || target >= total) {
                    throw broken();
                }
                // Inverse of the encoder's rank: the target-th symbol not excluded.
                for (int known = 0, seen = 0; known < TextModel.SYMBOLS; known++) {
                    if (excluded[known]) {
                        continue;
                    }
                    if (seen == target) {
                        symbol = known;
                        break;
                    }
                    seen++;
                }
                coder.consume(target, target + 1, total);
            }
            if (symbol == TextModel.END) {
                break;
            }
            if (!out.hasRemaining()) {
                throw broken(); // Longer than any text that can be compressed.
            }
            out.put((byte) symbol);
            before = previous;
            previous = symbol;
        }
        // Flip so decode reads the bytes written, from 0 to the last put.
        out.flip();
        // REPORT rather than replace: a text only becomes text if it decodes.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(out).toString();
    }

    /**
     * Damage is reported with the same checked type that malformed UTF-8 raises, so callers handle
     * one exception.
     */
    private static CharacterCodingException broken() {
        return new CharacterCodingException();
    }
}
