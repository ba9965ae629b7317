package nl.norlavo.wisp.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Which numbers are allowed, as a regular expression chosen by rule. */
public final class NumberRules {
    /** No restriction. */
    public static final String ALL = "all";
    /** Dutch mobile numbers. */
    public static final String NL_MOBILE = "nl_mobile";
    public static final String NL = "nl";
    public static final String CUSTOM = "custom";

    /** +31, 0031 or a leading 0. */
    private static final String NL_PREFIX = "(?:\\+31|0031|0)";
    /**
     * Matches 0612345678, +31612345678 and 0031612345678. After the prefix comes a 6, then a digit
     * from 1 to 5 or an 8, then seven more digits.
     */
    static final String NL_MOBILE_PATTERN =
        NL_PREFIX + "(?:6[1-58]\\d{7}|97\\d{9})";
    static final String NL_PATTERN =
        NL_PREFIX + "(?:[1-57]\\d{8}|8[1-9]\\d{7}|6[1-58]\\d{7}|97\\d{9})";

    private NumberRules() {}

    /** The pattern for a rule, or the user's own when the rule is custom and
     *  it validates. {@code null} means no restriction. */
    public static String pattern(String rule, String custom) {
        if (NL_MOBILE.equals(rule)) return NL_MOBILE_PATTERN;
        if (NL.equals(rule)) return NL_PATTERN;
        if (CUSTOM.equals(rule) && custom != null && !custom.trim().isEmpty()
                && validate(custom) == null) return custom.trim();
        // This covers ALL, null, any unknown rule, and a custom pattern that is blank or does not
        // compile. All of these mean no restriction.
        return null;
    }

    /** Why a custom pattern is not usable, worded for the settings screen, or
     *  {@code null} when it compiles. */
    public static String validate(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) return "Enter a pattern";
        try {
            Pattern.compile(pattern.trim());
            return null;
        } catch (PatternSyntaxException e) {
            // The index is zero-based and -1 when unknown, so it is shown one-based and only when
            // known.
            int at = e.getIndex();
            return "Not a valid pattern: " + e.getDescription()
                + (at >= 0 ? " (at position " + (at + 1) + ")" : "");
        }
    }

    /** A web search asking for a pattern for the given country and calling
     *  code. */
    public static String helpUrl(String country, String callingCode) {
        String where = (country == null || country.trim().isEmpty())
            ? "my country" : country.trim();
        // Only one to three digits are taken as a calling code. Anything else is left out of the
        // query.
        String code = (callingCode != null && callingCode.matches("\\d{1,3}"))
            ? " (+" + callingCode + ")" : "";
        String q = "java regex that matches every mobile phone number in "
            + where + code + ", both with the international prefix and in"
            + " national format";
        return "https://www.google.com/search?q="
            + URLEncoder.encode(q, StandardCharsets.UTF_8);
    }

    /** The number without spaces, brackets, dashes, dots and slashes. */
    public static String tidy(String number) {
        // Null becomes an empty string, so the matcher never receives null.
        return number == null ? "" : number.replaceAll("[\\s()\\-./]", "");
    }

    /** Whether the number matches the pattern. No pattern allows everything;
     *  a pattern that does not compile allows nothing. */
    public static boolean matches(String pattern, String number) {
        if (pattern == null) return true;
        try {
            // The pattern is compiled on every call. A custom pattern that fails to compile here
            // rejects every number rather than allowing them all.
            return Pattern.compile(pattern)
                .matcher(tidy(number)).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
