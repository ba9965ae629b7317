/*
 * Holds the regex sets for one language that flag scam messages: payment demands, requests for
 * passwords or bank details, the "new number" family scam, and a list of alarm words. The
 * constructor compiles every pattern string once, case-insensitively with Unicode case folding.
 * Seven instances are built as static fields and registered by code in a fixed order. forPhone
 * picks instances from country and language codes and always starts with English, and the
 * package-private matchers then test message text against each chosen instance.
 */
package nl.norlavo.wisp.spam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spam patterns for one language. Words are matched as whole words,
 * case-insensitive.
 */
public final class SpamLanguage {
    /** Word boundary: not preceded/followed by a letter or digit. */
    static final String B = "(?<![\\p{L}\\p{N}])";
    /**
     * Lookahead counterpart of B. Both are zero-width, so B + "pin" + E matches "PIN:" but not
     * "spinning", for accented and Cyrillic letters as well as ASCII.
     */
    static final String E = "(?![\\p{L}\\p{N}])";

    /**
     * UNICODE_CASE extends case-insensitive matching beyond ASCII, so "É" matches "é" and Cyrillic
     * capitals match their lower-case forms.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /** What fits between two words that must belong together: short, and
     *  within one sentence. */
    private static final String NEAR = "[^.!?\\n]{0,25}";

    /**
     * Key in the registry and the value returned by toString, for example "de".
     */
    public final String code;

    /**
     * Compiled exactly as given, so the language strings must bring their own word boundaries,
     * which they do through any() and B/E. The German one accepts an amount before or after the
     * payment verb.
     */
    final Pattern payment;
    /**
     * A list, so a language can supply more than one word order. German uses two patterns, verb
     * then object and object then verb.
     */
    final List<Pattern> credentials;
    /**
     * Checked only against a short window around each credential match, never against the whole
     * text.
     */
    final Pattern negation;
    /**
     * Matched on its own and combined with newNumber only in familyScam.
     */
    final Pattern familyGreeting;
    final Pattern newNumber;
    /**
     * Each find() on this pattern is one alarm word or phrase.
     */
    final Pattern words;

    /**
     * The pattern arguments are regex source, but negation and words are bare alternatives that
     * get wrapped here, while the other patterns are compiled as given.
     */
    private SpamLanguage(String code, String payment, List<String> credentials,
                        String negation, String familyGreeting, String newNumber,
                        String words) {
        this.code = code;
        // FLAGS also apply to lookbehinds inside the strings, so the Dutch exclusion of "ik " or
        // "we " before a payment verb also catches "Ik ".
        this.payment = Pattern.compile(payment, FLAGS);
        List<Pattern> c = new ArrayList<>();
        // Each credential pattern is compiled separately, and all of them are tried by
        // asksForCredentials.
        for (String p : credentials) c.add(Pattern.compile(p, FLAGS));
        this.credentials = Collections.unmodifiableList(c);
        // The non-capturing group makes the boundaries surround every alternative. Without it, B
        // would bind only to the first alternative and E only to the last. So "not" does not match
        // inside "nothing".
        this.negation = Pattern.compile(B + "(?:" + negation + ")" + E, FLAGS);
        this.familyGreeting = Pattern.compile(familyGreeting, FLAGS);
        this.newNumber = Pattern.compile(newNumber, FLAGS);
        // The same wrapping as for negation. Entries such as "gift card" or Polish stems with
        // \p{L}* still need a non-letter on both sides of the whole match.
        this.words = Pattern.compile(B + "(?:" + words + ")" + E, FLAGS);
    }

    /**
     * A "do this with X" request: a verb, close to a word about
     * passwords or bank details.
     */
    private static String asks(String verbs, String objects) {
        // Traced for English: "Please send your password" matches "send", then " your " (6
        // characters, within 0..25 and free of . ! ? or a newline), then "password". "Send it.
        // Your password..." fails because the period stops NEAR.
        return B + "(?:" + verbs + ")" + E + NEAR + B + "(?:" + objects + ")" + E;
    }

    private static String any(String alternatives) {
        // Same grouping reason as the constructor: the boundaries must apply to each alternative,
        // not only the outer ones.
        return B + "(?:" + alternatives + ")" + E;
    }

    // -- English -------------------------------------------------------------

    static final SpamLanguage EN = new SpamLanguage("en",
        // Must be clearly about payment. "pay ... <amount>" needs a price
        // shortly after "pay".
        any("outstanding (?:payment|balance|invoice)|unpaid (?:bill|invoice|fee|toll)|"
            + "(?:shipping|delivery|customs|redelivery) (?:fee|charge|cost)s?|"
            + "payment (?:request|required|due)|pay (?:now|the (?:fee|amount|charge))")
            + "|" + B + "pay" + E + NEAR + "(?:£|\\$|€|\\d+[.,]\\d{2})",
        List.of(
            asks("send|enter|share|confirm|verify|provide|update",
                 "password|pin|login|details|identity|account|bank details|card details")),
        "never|not|don't|do not", any("(?:hi|hey|hello) (?:mum|mom|dad|mummy|daddy)"),
        any("new (?:phone )?number") + "|" + B + "phone" + E + NEAR
            + any("broken|lost|dropped"),
        "win|winner|won|prize|free|urgent|click|immediately|congratulations|"
            + "gift card|reward|last chance|blocked|suspended|expired|expires|"
            + "security alert|act now|limited time|verify");

    // -- Dutch ----------------------------------------------------------------

    static final SpamLanguage NL = new SpamLanguage("nl",
        // Must really be about payment ("pay", "bill", an amount).
        any("betaalverzoek|tikkie|openstaande? (?:betaling|factuur|rekening|kosten|bedrag)|"
            + "achterstallig\\p{L}*|aanmaning|deurwaarder|incasso|"
            + "(?:verzend|douane|bezorg|invoer|inklarings)kosten")
            // "I/we pay" is about yourself, not a payment request.
            + "|" + "(?<!ik )(?<!we )(?<!wij )" + any("betaal|betalen|voldoe|maak")
            + NEAR + "(?:€|euro" + E + "|eur" + E + "|\\d+[,.]\\d{2})",
        List.of(
            asks("geef|stuur|vul|voer|deel|bevestig|verifieer|update",
                 "wachtwoord|pincode|pin|inloggegevens|inlogcode|gegevens|"
                     + "bankgegevens|identiteit|account|rekening")),
        "nooit|niet|niemand", any("(?:hoi|hallo|hey|hi) (?:mam|mama|pap|papa)"),
        any("nieuwe? (?:telefoon)?nummer") + "|" + B + "telefoon" + E + NEAR
            + any("kapot|stuk|gevallen|kwijt"),
        "gewonnen|winnaar|prijs|gratis|urgent|dringend|klik|onmiddellijk|"
            + "gefeliciteerd|cadeau|cadeaukaart|beloning|bonus|laatste kans|"
            + "geblokkeerd|opgeschort|verlopen|vervalt|boete|beveiliging|actie vereist");

    // -- French ----------------------------------------------------------------

    static final SpamLanguage FR = new SpamLanguage("fr",
        any("frais (?:de |d')(?:livraison|port|douane|r\u00e9exp\u00e9dition|d\u00e9douanement)|"
            + "paiement (?:en attente|requis)|facture impay\u00e9e|solde impay\u00e9|"
            + "r\u00e9gularis\\p{L}*")
            + "|" + any("payez|payer|r\u00e9glez|r\u00e9gler") + NEAR
            + "(?:\u20ac|euros?" + E + "|\\d+[,.]\\d{2})",
        List.of(
            asks("confirmez|v\u00e9rifiez|mettez \u00e0 jour|envoyez|saisissez|communiquez|indiquez|donnez|renseignez",
                 "mot de passe|identifiants|coordonn\u00e9es(?: bancaires)?|"
                     + "informations bancaires|donn\u00e9es|compte|carte bancaire")),
        "jamais|ne|n'|pas", any("(?:coucou|salut|bonjour) (?:maman|papa)"),
        any("nouveau num\u00e9ro|chang\u00e9 de num\u00e9ro") + "|" + B + "t\u00e9l\u00e9phone" + E
            + NEAR + any("cass\u00e9|perdu|tomb\u00e9"),
        "gagn\u00e9|gagnant|prix|gratuit|urgent|cliquez|imm\u00e9diatement|"
            + "f\u00e9licitations|cadeau|r\u00e9compense|derni\u00e8re chance|"
            + "bloqu\u00e9|bloqu\u00e9e|suspendu|suspendue|expir\u00e9|expir\u00e9e|"
            + "amende|colis");

    // -- Spanish ---------------------------------------------------------------

    static final SpamLanguage ES = new SpamLanguage("es",
        any("gastos de (?:env\u00edo|aduana|entrega|gesti\u00f3n)|pago pendiente|"
            + "factura pendiente|deuda pendiente|tasas? de aduana")
            + "|" + any("pague|abone|pagar|abonar") + NEAR
            + "(?:\u20ac|euros?" + E + "|\\d+[,.]\\d{2})",
        List.of(
            asks("confirme|verifique|actualice|env\u00ede|introduzca|facilite|proporcione|indique",
                 "contrase\u00f1a|clave|datos(?: bancarios)?|cuenta|tarjeta|pin")),
        "nunca|no|nadie", any("(?:hola|holi) (?:mam\u00e1|mama|pap\u00e1|papa)"),
        any("(?:mi )?nuevo n\u00famero|n\u00famero nuevo|cambiado de n\u00famero") + "|"
            + any("m\u00f3vil|tel\u00e9fono|celular") + NEAR
            + any("roto|perdido|se me (?:rompi\u00f3|cay\u00f3)"),
        "ganado|ganador|premio|gratis|urgente|haga clic|pulse|inmediatamente|"
            + "felicidades|enhorabuena|regalo|recompensa|\u00faltima oportunidad|"
            + "bloqueado|bloqueada|suspendido|suspendida|caducado|multa|paquete");

    // -- German -----------------------------------------------------------------

    static final SpamLanguage DE = new SpamLanguage("de",
        // Payment demands (a payment verb and an amount, in either order)
        // or delivery fees.
        any("versandkosten|zollgeb\u00fchr\\p{L}*|zollkosten|ausstehende zahlung|"
            + "offene rechnung|zahlungserinnerung|mahnung|inkasso|nachzahlung")
            + "|" + any("zahlen|bezahlen|\u00fcberweisen|begleichen") + NEAR
            + "(?:\u20ac|euro" + E + "|\\d+[,.]\\d{2})"
            + "|(?:\u20ac|euro" + E + "|\\d+[,.]\\d{2})" + NEAR
            + any("zahlen|bezahlen|\u00fcberweisen|begleichen"),
        List.of(
            asks("best\u00e4tigen|verifizieren|aktualisieren|senden|geben|teilen|eingeben|\u00fcbermitteln",
                 "passwort|kennwort|pin|zugangsdaten|daten|konto|kontodaten|karte|identit\u00e4t"),
            // Also the other way round: the object first, then the verb.
            asks("passwort|kennwort|pin|zugangsdaten|daten|kontodaten|identit\u00e4t",
                 "best\u00e4tigen|verifizieren|aktualisieren|senden|eingeben|\u00fcbermitteln")),
        "nie|niemals|nicht|keinem|niemandem", any("(?:hallo|hi|hey) (?:mama|mami|papa|papi)"),
        any("neue (?:handy)?nummer") + "|" + any("handy|telefon") + NEAR
            + any("kaputt|verloren|runtergefallen"),
        "gewonnen|gewinner|gewinn|preis|gratis|kostenlos|dringend|klicken|"
            + "sofort|gl\u00fcckwunsch|geschenk|belohnung|letzte chance|"
            + "gesperrt|ausgesetzt|abgelaufen|paket");

    // -- Polish -------------------------------------------------------------------

    static final SpamLanguage PL = new SpamLanguage("pl",
        any("dop\u0142at\\p{L}*|zaleg\u0142\\p{L}*|nieop\u0142acon\\p{L}*|"
            + "op\u0142at\\p{L}* (?:celn\\p{L}*|za przesy\u0142k\\p{L}*|za dostaw\\p{L}*)|c\u0142o|c\u0142a")
            + "|" + any("zap\u0142a\u0107|op\u0142a\u0107|wp\u0142a\u0107|ureguluj") + NEAR
            + "(?:z\u0142" + E + "|pln" + E + "|\\d+[,.]\\d{2})",
        List.of(
            asks("potwierd\u017a|zweryfikuj|zaktualizuj|podaj|wy\u015blij|wprowad\u017a|uzupe\u0142nij",
                 "has\u0142\\p{L}*|pin|dane|danych|konto|konta|kart\\p{L}*|login\\p{L}*")),
        "nie|nigdy|nikomu", any("(?:cze\u015b\u0107|hej|siema) (?:mamo|tato|mamusiu)"),
        any("now\\p{L}* numer\\p{L}*") + "|" + any("telefon\\p{L}*") + NEAR
            + any("zepsu\\p{L}*|zgubi\\p{L}*|rozbi\\p{L}*"),
        "wygra\\p{L}*|nagrod\\p{L}*|darmow\\p{L}*|bezp\u0142atn\\p{L}*|pilne|pilnie|"
            + "kliknij|natychmiast|gratulacj\\p{L}*|prezent\\p{L}*|ostatni\\p{L}* szans\\p{L}*|"
            + "zablokowan\\p{L}*|zawieszon\\p{L}*|wygas\\p{L}*|paczk\\p{L}*");

    // -- Russian ---------------------------------------------------------------------

    static final SpamLanguage RU = new SpamLanguage("ru",
        any("оплатите|доплат\\p{L}*|задолженност\\p{L}*|неоплачен\\p{L}*|"
            + "таможенн\\p{L}* (?:пошлин\\p{L}*|сбор\\p{L}*)")
            + "|" + any("оплат\\p{L}*|переведите|внесите") + NEAR
            + "(?:₽|руб\\p{L}*" + E + "|\\d+[,.]\\d{2})",
        List.of(
            asks("подтвердите|сообщите|введите|отправьте|назовите|обновите|укажите",
                 "пароль|пин\\p{L}*|данные|реквизиты|карт\\p{L}*|аккаунт|счет|счёт")),
        "не|никому|никогда",
        // A greeting or "мам"/"пап", then "мам"/"пап" or "это я".
        any("(?:привет|мам|мама|пап|папа),? (?:мам|мама|пап|папа|это я)"),
        any("нов\\p{L}* номер\\p{L}*") + "|" + any("телефон\\p{L}*") + NEAR
            + any("сломал\\p{L}*|потерял\\p{L}*|разбил\\p{L}*"),
        "выигр\\p{L}*|приз\\p{L}*|бесплатн\\p{L}*|срочн\\p{L}*|нажмите|перейдите|"
            + "немедленно|поздравля\\p{L}*|подар\\p{L}*|вознагражд\\p{L}*|"
            + "последн\\p{L}* шанс|заблокирован\\p{L}*|приостановлен\\p{L}*|"
            + "истек\\p{L}*|посылк\\p{L}*");

    // -- registry ----------------------------------------------------------------------

    private static final Map<String, SpamLanguage> ALL = new LinkedHashMap<>();
    static {
        // Static initializers run in textual order, so EN..RU already exist here. If this block
        // moved above those fields, l would be null and l.code would throw. The array order is the
        // iteration order of all().
        for (SpamLanguage l : new SpamLanguage[] {EN, NL, FR, ES, DE, PL, RU}) {
            // A repeated code would overwrite the earlier entry; the seven codes here are
            // distinct.
            ALL.put(l.code, l);
        }
    }

    /** Which languages to apply for each ISO country code. Unknown countries
     *  add none. */
    private static final Map<String, String[]> COUNTRIES;
    static {
        // Filled in a mutable map and then frozen by Map.copyOf. Keys are lower-case because
        // forPhone lower-cases its lookups.
        Map<String, String[]> m = new java.util.HashMap<>();
        m.put("nl", new String[] {"nl"});
        // The languages are listed in order of preference, and forPhone keeps that order and drops
        // repeats.
        m.put("be", new String[] {"nl", "fr", "de"});
        m.put("sr", new String[] {"nl"}); // Suriname
        m.put("fr", new String[] {"fr"});
        m.put("lu", new String[] {"fr", "de"});
        m.put("ch", new String[] {"de", "fr"});
        m.put("mc", new String[] {"fr"});
        // Only French is mapped, but English is still applied, because forPhone always adds EN
        // first.
        m.put("ca", new String[] {"fr"});
        m.put("de", new String[] {"de"});
        m.put("at", new String[] {"de"});
        m.put("li", new String[] {"de"});
        m.put("es", new String[] {"es"});
        m.put("mx", new String[] {"es"});
        m.put("ar", new String[] {"es"});
        m.put("co", new String[] {"es"});
        m.put("cl", new String[] {"es"});
        m.put("pe", new String[] {"es"});
        m.put("ve", new String[] {"es"});
        m.put("ec", new String[] {"es"});
        m.put("uy", new String[] {"es"});
        m.put("pl", new String[] {"pl"});
        m.put("ru", new String[] {"ru"});
        m.put("by", new String[] {"ru"});
        m.put("kz", new String[] {"ru"});
        // Map.copyOf returns an unmodifiable map that rejects null keys and values.
        COUNTRIES = Map.copyOf(m);
    }

    /**
     * Languages to check spam for, based on the given country codes and
     * language codes. English is always included.
     */
    public static Set<SpamLanguage> forPhone(List<String> countries, List<String> languages) {
        // The LinkedHashSet keeps English first, then the country languages, then explicit
        // languages, and ignores repeats. Example: countries ["BE"], languages ["fr", "xx"] gives
        // en, nl, fr, de. "fr" is already present and "xx" is unknown, so both add nothing.
        Set<SpamLanguage> out = new LinkedHashSet<>();
        out.add(EN);
        for (String country : countries) {
            // Null entries are skipped, but the lists themselves must be non-null or the for-each
            // loop throws.
            if (country == null) continue;
            // Locale.ROOT keeps lower-casing independent of the default locale, so "BY" becomes
            // "by" even under a Turkish default.
            String[] spoken = COUNTRIES.get(country.toLowerCase(Locale.ROOT));
            // Every code in COUNTRIES is registered in ALL, so ALL.get never adds null here.
            if (spoken != null) for (String code : spoken) out.add(ALL.get(code));
        }
        for (String language : languages) {
            if (language == null) continue;
            // Language codes are looked up in ALL directly. Unknown codes are skipped, and "EN" is
            // a no-op because English is already in the set.
            SpamLanguage l = ALL.get(language.toLowerCase(Locale.ROOT));
            if (l != null) out.add(l);
        }
        // A new mutable set on every call, so callers may change it freely.
        return out;
    }

    /** All known languages. */
    public static Set<SpamLanguage> all() {
        // A copy, so changes by callers never reach the registry.
        return new LinkedHashSet<>(ALL.values());
    }

    // -- matching --------------------------------------------------------------------

    boolean asksForMoney(String text) {
        // find() accepts a match anywhere in the text; the whole message need not match.
        return payment.matcher(text).find();
    }

    /** A request (close to the verb) for credentials, without a denial nearby. */
    boolean asksForCredentials(String text) {
        // One credential pattern with an unnegated hit is enough to return true.
        for (Pattern p : credentials) {
            Matcher m = p.matcher(text);
            // Every hit is checked, so a negated early hit such as "do not share your pin" cannot
            // hide a later real request in the same text.
            while (m.find()) {
                // The window extends 15 characters each side, clamped to the text. For a match at
                // 3..20 in a 30-character text, it is substring(0, 30), since max(0, -12) = 0 and
                // min(30, 35) = 30. The window includes the match itself, so a negation between
                // verb and object also counts.
                String around = text.substring(Math.max(0, m.start() - 15),
                                               Math.min(text.length(), m.end() + 15));
                // Returns on the first hit whose window contains no negation word.
                if (!negation.matcher(around).find()) return true;
            }
        }
        // False when nothing matched, or when every match had a negation in its window.
        return false;
    }

    /** The family scam: "mum" greeting plus having a new number. */
    boolean familyScam(String text) {
        // The greeting and the new-number phrase are searched independently, anywhere and in
        // either order. If there is no greeting, the second search never runs.
        return familyGreeting.matcher(text).find() && newNumber.matcher(text).find();
    }

    /** Adds every suspicious word found, lower-cased, to {@code found}. */
    void suspiciousWords(String text, Set<String> found) {
        // found is owned by the caller and only added to. Lower-casing makes "FREE" and "Free" one
        // entry, and find() resumes after each match, so matches never overlap.
        Matcher w = words.matcher(text);
        while (w.find()) found.add(w.group().toLowerCase(Locale.ROOT));
    }

    @Override public String toString() {
        // Returns only the language code, so sets of languages print as, for example, [en, nl].
        return code;
    }
}
