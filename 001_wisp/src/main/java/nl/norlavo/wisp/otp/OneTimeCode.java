package nl.norlavo.wisp.otp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes a one-time code in the text of a message ("code", "OTP", "PIN",
 * "TAN", "passcode", "mTAN",...).
 *
 * Deliberately strict: every candidate has to pass a blacklist of phone
 * number, date/time, price and amount, and a keyword has to be close to the
 * number:
 *
 *   "Your Amazon OTP is 4919."    -> 4919
 *   "PayPal security code 248134" -> 248134
 *   "Appointment: 07:30"          -> no
 *   "Tel. 0612345678"             -> no
 *   "RTO booking: 19 07 26"       -> no
 *
 * Compound words such as "sicherheitscode" are caught by the
 * {@code \p{L}*code\p{L}*} pattern.
 */
public final class OneTimeCode {

    private OneTimeCode() {
    }

    private static final int FLAGS =
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE;

    private static final String BOUNDARY_BEFORE = "(?<![\\p{L}\\p{N}])";
    private static final String BOUNDARY_AFTER = "(?![\\p{L}\\p{N}])";

    /**
     * "Code", "password" and related words in several languages, as whole words.
     */
    private static final Pattern KEYWORD = Pattern.compile(
            BOUNDARY_BEFORE + "(?:"
                    + "\\p{L}*code\\p{L}*|otp|pin|passcode|password|tan|mtan"
                    // NL
                    + "|wachtwoord|toegangscode|bevestigingscode"
                    // FR
                    + "|\\p{L}*code"
                    // IT
                    + "|codice"
                    // ES/PT, RO
                    + "|código|cod"
                    // PL
                    + "|kod\\p{L}*"
                    // CS/SK, DE
                    + "|k\\u00F3d\\p{L}*|\\p{L}*code\\p{L}*|bestätigungscode|sicherheitscode"
                    // RU
                    + "|код\\p{L}*|пароль"
                    + ")" + BOUNDARY_AFTER, FLAGS);

    /**
     * Digits on their own: 3+3 or 4-8 whole. Group {@code 1} is the actual
     * number, without any {@code X-} prefix.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\p{N}+])(?:[A-Z]-)?(\\d{3}[ -]\\d{3}|\\d{4,8})(?![\\p{N}])");

    /**
     * The longest distance, in characters, between the keyword and its code.
     */
    private static final int NEAR = 40;

    /**
     * The one-time code from {@code text}, without spaces or dashes - or null.
     *
     * Of all numbers that pass the blacklist, the one closest to a keyword
     * wins.
     */
    public static String find(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher keywords = KEYWORD.matcher(text);
        int bestGap = Integer.MAX_VALUE;
        int bestAt = -1;
        String best = null;

        Matcher numbers = NUMBER.matcher(text);
        while (numbers.find()) {
            // The blacklist is checked on group 1 only, so a letter prefix such as "G-" does not
            // count as the character before the number.
            if (!looksLikeACode(text, numbers.start(1), numbers.end(1))) {
                continue;
            }
            // The keyword distance uses the whole match, prefix included.
            int gap = distanceToKeyword(keywords, numbers.start(), numbers.end());
            // A strict less-than keeps the earlier number when two are equally close.
            if (gap <= NEAR && gap < bestGap) {
                bestGap = gap;
                bestAt = numbers.start(1);
                best = numbers.group(1).replaceAll("[ -]", "");
            }
        }
        return bestAt < 0 ? null : best;
    }

    /**
     * The smallest character distance between any keyword and the given range;
     * 0 when they overlap, Integer.MAX_VALUE without any keyword.
     */
    private static int distanceToKeyword(Matcher keywords, int start, int end) {
        // The keyword matcher is reset and rescanned for each number, so the cost grows with
        // numbers times keywords.
        keywords.reset();
        int gap = Integer.MAX_VALUE;
        while (keywords.find()) {
            int between = keywords.end() <= start ? start - keywords.end()
                    : keywords.start() >= end ? keywords.start() - end
                    : 0;
            gap = Math.min(gap, between);
        }
        return gap;
    }

    /**
     * Filters phone numbers, prices, amounts, times and dates by looking at the
     * few characters around the number.
     */
    private static boolean looksLikeACode(String text, int start, int end) {
        String digits = text.substring(start, end).replaceAll("[ -]", "");

        // Preceded by a currency sign, or followed by a currency sign, percent or currency word.
        String before = text.substring(Math.max(0, start - 3), start);
        String after = text.substring(end, Math.min(text.length(), end + 5));
        if (before.matches(".*[€$£₽]\\s*")
                || after.matches("(?iu)\\s*(?:[€$£%₽]|zł|eur|euro).*")) {
            return false;
        }
        // A colon, point, comma, slash or dash between the number and another digit: 07:30, 3.49, 19/04
        if (before.matches(".*\\d[:.,/-]") || after.matches("[:.,/-]\\d.*")) {
            return false;
        }
        // Preceded by a +: the country prefix of a phone number
        if (before.endsWith("+") || before.matches(".*\\+\\d*")) {
            return false;
        }
        // A Dutch mobile number: 06 and at least eight digits in total
        return !(digits.startsWith("06") && digits.length() >= 8);
    }
}
