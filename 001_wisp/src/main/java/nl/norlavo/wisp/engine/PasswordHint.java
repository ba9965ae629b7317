package nl.norlavo.wisp.engine;

import java.util.regex.Pattern;

/** Recognising a password typed into a message. */
public final class PasswordHint {
    private PasswordHint() {}

    // 8 to 64 characters without whitespace, mixing at least two of letters,
    // digits and ASCII symbols, with at least five different characters; links,
    // domains, e-mail addresses and phone numbers are left out.
    public static boolean looksLikePassword(String password) {
        if (password == null) return false;
        String t = password.strip();
        // The length is counted in code points, so a letter outside the Basic Multilingual Plane
        // counts once.
        int len = t.codePointCount(0, t.length());

        if (len < 8 || len > 64) return false;

        boolean letter = false, digit = false, symbol = false;
        for (int i = 0; i < t.length();) {
            int c = t.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c)) return false;
            // Any Unicode letter counts as a letter, but other non-ASCII characters reject the
            // text.
            if (Character.isLetter(c)) letter = true;
            else if (c >= '0' && c <= '9') digit = true;
            else if (c > ' ' && c < 127) symbol = true;
            else return false;   // control or non-ASCII characters
        }
        if ((letter ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0) < 2) return false;
        if (t.codePoints().distinct().count() < 5) return false;   // "aaaaaaaa"
        // Text that passes the mix rules can still be a whole phone number or address. 06-12345678
        // has digits, a symbol and enough different characters, but PHONE rules it out.
        return !LINK.matcher(t).matches() && !DOMAIN.matcher(t).matches()
            && !EMAIL.matcher(t).matches() && !PHONE.matcher(t).matches();
    }

    /**
     * These patterns are used with matches(), so each one must cover the whole text.
     */
    private static final Pattern LINK =
        Pattern.compile("(?i)^(https?://|www\\.).*|.*://.*");
    private static final Pattern DOMAIN =
        Pattern.compile("(?i)^[a-z0-9-]+(\\.[a-z0-9-]+)+(/\\S*)?$");
    private static final Pattern EMAIL =
        Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE =
        Pattern.compile("^\\+?[0-9()./-]{8,}$");
}
