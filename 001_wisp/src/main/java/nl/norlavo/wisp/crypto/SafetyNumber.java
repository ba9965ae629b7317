package nl.norlavo.wisp.crypto;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The number two contacts compare: the {@link Fingerprint} of the lower
 * identity key, then that of the higher one, so both sides see the same
 * twelve 5-digit groups.
 */
public final class SafetyNumber {
    /** Fingerprints take 5200 digests each; the last pairs asked for are kept. */
    private static final int CACHED = 64;
    /**
     * Access order (the true flag), so a lookup counts as use and removeEldestEntry drops the
     * least recently asked pair once there are more than CACHED.
     */
    private static final Map<String, String> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHED;
        }
    };

    private SafetyNumber() {}

    /** Twelve space-separated 5-digit groups; the same whichever side asks. */
    public static String of(byte[] ourIdentityKey, byte[] theirIdentityKey) {
        // Unsigned order of the raw bytes decides which key goes first, so both sides build the
        // same string; equal keys give the same result either way.
        boolean oursFirst = Arrays.compareUnsigned(ourIdentityKey, theirIdentityKey) <= 0;
        byte[] first = oursFirst ? ourIdentityKey : theirIdentityKey;
        byte[] second = oursFirst ? theirIdentityKey : ourIdentityKey;
        // The ordered pair in hex, so (ours, theirs) and (theirs, ours) share one entry.
        String key = HexFormat.of().formatHex(first) + HexFormat.of().formatHex(second);
        synchronized (CACHE) {
            String cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        // Computed outside the lock so other callers are not held up; two callers may both compute
        // a pair, and the later put replaces the earlier.
        String number = Fingerprint.of(first) + " " + Fingerprint.of(second);
        synchronized (CACHE) {
            CACHE.put(key, number);
        }
        return number;
    }

    /**
     * For display: four lines of three groups, groups two spaces apart;
     * anything not twelve groups is returned unchanged.
     */
    public static String formatted(String safetyNumber) {
        String[] g = safetyNumber.split(" ");
        if (g.length != 12) return safetyNumber;
        // 12 groups of 5 digits, 8 two-space gaps and 3 newlines: 79 characters.
        StringBuilder sb = new StringBuilder(12 * 5 + 8 * 2 + 3);
        for (int i = 0; i < 12; i++) {
            // A newline before groups 3, 6 and 9 makes four lines of three.
            if (i > 0) sb.append(i % 3 == 0 ? "\n" : "  ");
            sb.append(g[i]);
        }
        return sb.toString();
    }
}
