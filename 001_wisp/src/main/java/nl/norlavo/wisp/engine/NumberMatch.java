package nl.norlavo.wisp.engine;

/** Comparing two phone numbers, tolerant of how they are written. */
public final class NumberMatch {
    private NumberMatch() {}

    /** Whether two phone numbers are meant to be the same one. Tolerant of how
     *  they are written (spaces, dashes, dots, slashes, brackets, and invisible
     *  format marks). Either number missing, not made of digits (with an
     *  optional leading +), or shorter than seven digits never matches.
     *
     *  <p>Two numbers written internationally (+ or 00) are compared on their
     *  full digits, two national ones without their leading 0. One of each
     *  matches when the international one ends in the national number and has
     *  at most three digits more. */
    public static boolean same(String stored, String typed) {
        if (stored == null || typed == null) return false;
        String a = visible(stored).replaceAll("[\\s()\\-./]", "");
        String b = visible(typed).replaceAll("[\\s()\\-./]", "");
        // A letter anywhere, or a + that is not first, rejects the number. So names and short
        // codes written with letters never match.
        if (!a.matches("\\+?[0-9]+") || !b.matches("\\+?[0-9]+")) return false;
        // The count includes any 00 or 0 prefix, so this is not yet the length of the bare
        // national number.
        if (digits(a).length() < 7 || digits(b).length() < 7) return false;
        boolean ai = international(a), bi = international(b);
        // +31 6 12345678 and 0031612345678 both reduce to 31612345678.
        if (ai && bi) return full(a).equals(full(b));
        if (!ai && !bi) return national(a).equals(national(b));
        // One written international, one national: the national number without
        // its leading 0 must end the international one, after at most three
        // digits of country code.
        String intl = ai ? full(a) : full(b), local = national(ai ? b : a);
        // The length check is repeated because dropping the 0 can leave six digits. Example:
        // +31612345678 against 0612345678 compares 31612345678 with 612345678, which it ends with
        // two digits to spare.
        return local.length() >= 7 && intl.endsWith(local) && intl.length() - local.length() <= 3;
    }

    /** A number without the invisible formatting marks it may carry. */
    public static String visible(String number) {
        // The \p{Cf} class is the Unicode format category, such as zero-width and direction marks.
        return number == null ? null : number.replaceAll("\\p{Cf}", "");
    }

    private static boolean international(String t) {
        return t.startsWith("+") || t.startsWith("00");
    }

    /** Country code and national number, without the access code. */
    private static String full(String t) {
        String d = digits(t);
        // Only a 00 prefix needs removing here, because a + already went with the other
        // non-digits.
        return t.startsWith("00") ? d.substring(2) : d;
    }

    /** The national number, without its leading 0. */
    private static String national(String t) {
        String d = digits(t);
        return d.startsWith("0") ? d.substring(1) : d;
    }

    private static String digits(String t) {
        return t.replaceAll("[^0-9]", "");
    }
}
