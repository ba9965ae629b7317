package nl.norlavo.wisp.desktop;

import java.util.List;
import java.util.function.Supplier;

import nl.norlavo.wisp.engine.NumberMatch;
import nl.norlavo.wisp.engine.Platform;

/**
 * Numbers for a phone without a SIM: the configured address counts as our own, and numbers
 * are normalised to a canonical +country form so the same person matches however they're
 * written.
 */
public final class DesktopNumbers implements Platform.Numbers {
    private final String countryCode;
    private final Supplier<String> own;

    public DesktopNumbers(String countryCode) {
        this(countryCode, () -> "");
    }

    public DesktopNumbers(String countryCode, Supplier<String> own) {
        // Keeps only the digits, so "+31" and "31" both become "31"; null becomes empty, which
        // turns off trunk-zero rewriting in normalize.
        this.countryCode = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
        this.own = own;
    }

    @Override
    public List<String> own() {
        String n = own.get();
        return n != null && !n.isBlank() ? List.of(n.trim()) : List.of();
    }

    @Override
    public String normalize(String raw) {
        if (raw == null) return "";
        String s = NumberMatch.visible(raw).replaceAll("[\\s()\\-./]", "");
        // International prefix: "0031612345678" becomes "+31612345678".
        if (s.startsWith("00")) return "+" + s.substring(2);
        if (s.startsWith("+")) return s;
        // A leading trunk zero is swapped for the country code only when there is one and more
        // than five characters, so "0612345678" with "31" becomes "+31612345678"; shorter numbers
        // stay as written.
        if (s.startsWith("0") && !countryCode.isEmpty() && s.length() > 5)
            return "+" + countryCode + s.substring(1);
        return s;
    }

    @Override
    public boolean same(String a, String b) {
        return NumberMatch.same(a, b);
    }
}
