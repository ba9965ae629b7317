package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import nl.norlavo.wisp.spam.SpamLanguage;
import nl.norlavo.wisp.spam.SpamScore;

/**
 * Spam scoring for chats on the desktop, using the shared scorer.
 */
public final class Spam {
    private final Config config;
    private final DesktopStore store;
    private final UnaryOperator<String> normalize;

    Spam(Config config, DesktopStore store, UnaryOperator<String> normalize) {
        this.config = config;
        this.store = store;
        this.normalize = normalize;
    }

    /** On by default; off when the config says so. */
    public boolean enabled() {
        // Any value other than "true", ignoring case, turns the filter off.
        return Boolean.parseBoolean(config.get("spam_filter", "true"));
    }

    /** Whatever was marked as not spam. */
    public Set<String> notSpam() {
        Set<String> out = new TreeSet<>();
        // Stored as one comma-separated config value; blanks are skipped and entries trimmed, and
        // the sorted set drops duplicates.
        for (String n : config.get("not_spam", "").split(","))
            if (!n.isBlank()) out.add(n.trim());
        return out;
    }

    public void markNotSpam(String address, boolean notSpam) throws IOException {
        Set<String> numbers = notSpam();
        // Adds only the normalized form.
        if (notSpam) numbers.add(normalize.apply(address));
        else {
            numbers.remove(normalize.apply(address));
            // Removes both forms, since forChat accepts either one as exempt.
            numbers.remove(address);
        }
        config.set("not_spam", String.join(",", numbers));
    }

    /** The scorer for a chat: null when the chat is exempt, so callers keep both states. */
    public Chat forChat(String address, Set<String> sameNumber, String knownName) {
        try {
            if (!enabled() || address == null) return null;
            Set<String> fine = notSpam();
            if (fine.contains(address) || fine.contains(normalize.apply(address))) return null;
            SpamScore.Sender sender;
            // An address with any letter is a named sender and is always scored.
            if (address.matches(".*\\p{L}.*")) sender = SpamScore.Sender.NAMED;
            else if (knownName != null || store.hasOutgoing(sameNumber)) return null;
            else sender = SpamScore.Sender.UNKNOWN_NUMBER;
            return new Chat(sender, languages());
        } catch (RuntimeException e) {
            return null; // a scorer that errors must never stop a message from showing
        }
    }

    /** A chat's scorer. */
    public static final class Chat {
        final SpamScore.Sender sender;
        final Set<SpamLanguage> languages;

        Chat(SpamScore.Sender sender, Set<SpamLanguage> languages) {
            this.sender = sender;
            this.languages = languages;
        }

        public boolean likelySpam(String text) {
            try {
                // Null text is never spam.
                return text != null && SpamScore.score(text, sender, languages).likelySpam();
            } catch (RuntimeException | StackOverflowError e) {
                return false; // a scorer that errors on a message must never stop it showing
            }
        }
    }

    /**
     * Country calling codes to ISO countries, for SpamLanguage's phone ranking.
     */
    private static final java.util.Map<String, String> COUNTRY = java.util.Map.ofEntries(
            java.util.Map.entry("31", "nl"), java.util.Map.entry("32", "be"),
            java.util.Map.entry("49", "de"), java.util.Map.entry("33", "fr"),
            java.util.Map.entry("34", "es"), java.util.Map.entry("41", "ch"),
            java.util.Map.entry("43", "at"), java.util.Map.entry("44", "gb"),
            java.util.Map.entry("1", "us"), java.util.Map.entry("352", "lu"),
            java.util.Map.entry("48", "pl"), java.util.Map.entry("7", "ru"),
            java.util.Map.entry("52", "mx"), java.util.Map.entry("54", "ar"));

    /** The languages to load, from the configured country code and the system locale. */
    Set<SpamLanguage> languages() {
        // Either entry may be null: an unlisted country code or an empty locale country.
        List<String> countries = new ArrayList<>(Arrays.asList(
                COUNTRY.get(config.countryCode()), java.util.Locale.getDefault().getCountry()));
        return SpamLanguage.forPhone(countries,
                List.of(java.util.Locale.getDefault().getLanguage()));
    }
}
