package nl.norlavo.wisp.spam;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * How much a text looks like spam: points for the signs {@link SpamLanguage}
 * finds and for a link, weighed against who sent it.
 */
public final class SpamScore {

    /** Who a text comes from. */
    public enum Sender {
        /** A sender name with letters, such as a bank or a courier. */
        NAMED,
        /** A number that is no contact and that we never texted. */
        UNKNOWN_NUMBER
    }

    /** A web address: with a scheme, with "www.", or a bare domain followed by a path. */
    private static final Pattern LINK = Pattern.compile(
            "(?i)(?:https?://|www\\.)\\S|(?<![\\p{L}\\p{N}@.])[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}/\\S");

    /** A credentials request or the family scam is enough on its own, from anyone. */
    private static final int STRONG = 4;

    private final int points;
    private final int needed;

    private SpamScore(int points, int needed) {
        this.points = points;
        this.needed = needed;
    }

    /**
     * Scores a text against every given language. A named sender sends links and
     * amounts as part of its business, so for it these weigh one point each and
     * it needs {@link #STRONG} points; an unknown number is spam at three, which a
     * payment request reaches alone, and a link with one suspicious word.
     */
    public static SpamScore score(String text, Sender sender, Set<SpamLanguage> languages) {
        boolean named = sender == Sender.NAMED;
        boolean money = false, credentials = false, family = false;
        // A set, so a word found by several languages counts once.
        Set<String> words = new HashSet<>();
        for (SpamLanguage l : languages) {
            money |= l.asksForMoney(text);
            credentials |= l.asksForCredentials(text);
            family |= l.familyScam(text);
            l.suspiciousWords(text, words);
        }
        int points = words.size();
        // Credentials and the family scam together still add STRONG once.
        if (credentials || family) points += STRONG;
        // An unknown number asking for money scores 3 and is spam on that alone; a named sender
        // needs 3 more points.
        if (money) points += named ? 1 : 3;
        // An unknown number with a link (2) and one suspicious word (1) reaches 3; a named sender
        // with money, a link and one word scores 3, under 4.
        if (LINK.matcher(text).find()) points += named ? 1 : 2;
        return new SpamScore(points, named ? STRONG : 3);
    }

    public boolean likelySpam() {
        return points >= needed;
    }
}
