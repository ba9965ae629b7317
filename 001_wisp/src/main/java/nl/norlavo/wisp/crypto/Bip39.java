package nl.norlavo.wisp.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * BIP-39 recovery phrase over the raw 32-byte identity seed: 24 words of 11
 * bits, the last 8 bits being the first byte of SHA-256(seed). The seed is
 * the entropy itself; no PBKDF2 stretching.
 */
public final class Bip39 {
    private static final int WORDS = 24;
    private static final int ENTROPY_BYTES = 32;
    private static final int LIST_SIZE = 2048;
    /** The standard English list, one word a line, next to this class. */
    private static final String ENGLISH = "english.txt";
    private static volatile Bip39 english;

    private final List<String> words;
    private final Map<String, Integer> index;

    private Bip39(List<String> words) {
        this.words = words;
        // A capacity of 4096 keeps 2048 entries under the default 0.75 load factor, so the map
        // never rehashes.
        this.index = new HashMap<>(LIST_SIZE * 2);
        for (int i = 0; i < words.size(); i++) index.put(words.get(i), i);
    }

    /** The English word list, read once. */
    public static Bip39 english() {
        // Two threads may both load the list at first use. Each instance is complete and never
        // changes, so the only cost is reading the list twice.
        Bip39 b = english;
        if (b == null) {
            b = new Bip39(load(ENGLISH));
            english = b;
        }
        return b;
    }

    /** The 24 words of a 32-byte seed. */
    public List<String> toMnemonic(byte[] entropy) {
        if (entropy.length != ENTROPY_BYTES) {
            throw new IllegalArgumentException("entropy");
        }
        // 256 bits of entropy and 8 of checksum: 264 bits, 33 bytes.
        byte[] bits = Arrays.copyOf(entropy, ENTROPY_BYTES + 1);
        // 256 bits of entropy get 256 / 32 = 8 checksum bits, which is one whole byte of the hash.
        bits[ENTROPY_BYTES] = Handshake.sha256(entropy)[0];
        List<String> out = new ArrayList<>(WORDS);
        for (int w = 0; w < WORDS; w++) {
            // Word w covers bits w * 11 to w * 11 + 10. The last word, bits 253 to 263, holds 3
            // entropy bits and the 8 checksum bits.
            out.add(words.get(read11(bits, w * 11)));
        }
        Arrays.fill(bits, (byte) 0);
        return out;
    }

    /**
     * The seed of 24 words. Positions in the exception count from 1, as the
     * words are numbered on screen; 0 where no single word is at fault.
     */
    public byte[] toEntropy(List<String> phrase) throws InvalidPhraseException {
        if (phrase.size() != WORDS) {
            throw new InvalidPhraseException(InvalidPhraseException.Reason.WRONG_COUNT, 0, null);
        }
        byte[] bits = new byte[ENTROPY_BYTES + 1];
        for (int w = 0; w < WORDS; w++) {
            // The lookup is exact, so words must already be lower case and NFKD, as split gives
            // them.
            Integer v = index.get(phrase.get(w));
            if (v == null) {
                throw new InvalidPhraseException(InvalidPhraseException.Reason.UNKNOWN_WORD, w + 1, phrase.get(w));
            }
            write11(bits, w * 11, v);
        }
        byte[] entropy = Arrays.copyOf(bits, ENTROPY_BYTES);
        boolean ok = Handshake.sha256(entropy)[0] == bits[ENTROPY_BYTES];
        // The working bits are zeroed before any outcome. On a bad checksum the entropy is zeroed
        // too before the throw.
        Arrays.fill(bits, (byte) 0);
        if (!ok) {
            Arrays.fill(entropy, (byte) 0);
            throw new InvalidPhraseException(InvalidPhraseException.Reason.BAD_CHECKSUM, 0, null);
        }
        return entropy;
    }

    /**
     * Typed or pasted text as words: NFKD, lower case, split on white space.
     * Numbers such as the "1." of the printed layout are left out.
     */
    public static List<String> split(String text) {
        // Locale.ROOT keeps lower-casing independent of the device language. A Turkish locale, for
        // example, would change the letter i.
        String t = Normalizer.normalize(text, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT).trim();
        if (t.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>(WORDS);
        for (String w : t.split("\\s+")) {
            // "3" and "3." are dropped, but "3)" stays and later fails as an unknown word.
            // Example: "1. abandon 2. ability" gives [abandon, ability].
            if (!w.matches("[0-9]+\\.?")) out.add(w);
        }
        return out;
    }

    private static int read11(byte[] b, int bit) {
        int v = 0;
        for (int i = bit; i < bit + 11; i++) {
            // Bits are read most significant first: bit i is in byte i / 8 at position 7 - i % 8.
            // Example: bit 11 is byte 1, shifted right by 4.
            v = (v << 1) | ((b[i / 8] >> (7 - i % 8)) & 1);
        }
        return v;
    }

    private static void write11(byte[] b, int bit, int v) {
        for (int i = 0; i < 11; i++) {
            if ((v >> (10 - i) & 1) != 0) {
                // This only ORs bits in, so it relies on a zeroed array and on each bit being
                // written once.
                b[(bit + i) / 8] |= (byte) (0x80 >> ((bit + i) % 8));
            }
        }
    }

    private static List<String> load(String name) {
        try (InputStream in = Bip39.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("Missing word list " + name);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<String> list = new ArrayList<>(LIST_SIZE);
            for (String line; (line = r.readLine()) != null; ) {
                // Blank lines are skipped. The list must then hold exactly 2048 words, or loading
                // fails.
                if (!line.isEmpty()) list.add(line.trim());
            }
            if (list.size() != LIST_SIZE) throw new IllegalStateException("Word list " + name);
            // The list is unmodifiable because the single english() instance is shared by every
            // caller.
            return Collections.unmodifiableList(list);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
