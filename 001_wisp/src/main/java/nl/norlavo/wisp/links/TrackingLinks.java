package nl.norlavo.wisp.links;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strip tracking parameters out of links in a text.
 *
 * Links come pre-loaded with tracking: fbclid, gclid, utm_*, si= and the rest.
 * Conservative by design: only known tracking parameters are removed,
 * everything else is kept as it was.
 */
public final class TrackingLinks {
    private TrackingLinks() {}

    // A link runs until whitespace. Angle brackets and quotes stay out of the
    // link itself so we don't eat surrounding markup.
    private static final Pattern LINK = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]+");

    // Stripped everywhere.
    private static final String[] EVERYWHERE = {
        "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid",
        "yclid", "twclid", "ttclid", "li_fat_id", "mc_cid", "mc_eid",
        "igshid", "igsh", "_hsenc", "_hsmi", "mkt_tok", "_gl",
        "oly_anon_id", "oly_enc_id", "vero_id", "wickedid", "rb_clickid",
        "s_cid"
    };

    private static final String[] PREFIXES = {"utm_"};

    // Stripped on specific sites only, including their subdomains.
    private static final String[][] PER_SITE = {
        {"youtube.com", "si", "feature", "pp"},
        {"youtu.be", "si", "feature", "pp"},
        {"spotify.com", "si", "nd", "dl_branch", "context"},
        {"spotify.link", "si"},
        {"twitter.com", "s", "t", "ref_src", "ref_url"},
        {"x.com", "s", "t", "ref_src", "ref_url"},
        {"instagram.com", "igsh", "igshid", "img_index"},
        {"facebook.com", "mibextid", "rdid", "sfnsn", "share_url"},
        {"tiktok.com", "_r", "_t", "is_from_webapp", "sender_device", "web_id",
            "share_app_id", "share_item_id", "share_link_id", "u_code",
            "tt_from", "checksum", "sec_user_id"},
        {"reddit.com", "share_id", "rdt", "ref", "ref_source"},
        {"linkedin.com", "trk", "trackingid", "lipi", "rcm"},
        {"maps.app.goo.gl", "g_st"},
        {"goo.gl", "g_st"},
        {"google.com", "g_st", "ved", "ei", "sca_esv", "sca_upv", "sxsrf",
            "gs_lcrp", "sourceid"}
    };

    /** This text with tracking parameters removed from every link in it. */
    public static String clean(String text) {
        // Text without "://" can hold no link, so it comes back as the same instance without
        // running the pattern; null also comes back as null.
        if (text == null || text.indexOf("://") < 0) return text;
        Matcher m = LINK.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        while (m.find()) {
            String link = m.group();
            int end = linkEnd(link);
            // Text between links is copied verbatim, and the trailing punctuation that linkEnd cut
            // off is appended after the cleaned part, so only the link itself can change.
            out.append(text, at, m.start())
                .append(cleanLink(link.substring(0, end)))
                .append(link, end, link.length());
            // The next copy starts after the whole match, punctuation included, because that
            // punctuation was already appended above.
            at = m.end();
        }
        return out.append(text, at, text.length()).toString();
    }

    // A link at the end of a sentence drags the punctuation in. It isn't part
    // of the URL, so it is left after the cleaned link untouched.
    //
    // A trailing ")" only counts as punctuation when nothing inside the link
    // opened a paren, so links like ".../Device_under_test_(DUT)" stay whole.
    private static int linkEnd(String link) {
        int end = link.length();
        while (end > 0) {
            char c = link.charAt(end - 1);
            // Trailing punctuation is peeled one character at a time, so "x.com/a?b=1)." loses
            // both the "." and the ")".
            if (".,;:!?'".indexOf(c) >= 0) {
                end--;
            } else if (c == ')' && link.lastIndexOf('(', end - 1) < 0) {
                end--;
            } else {
                break;
            }
        }
        return end;
    }

    /**
     * The link with tracking parameters dropped from its query. The fragment
     * is kept as it is; a link with nothing removed comes back unchanged.
     */
    static String cleanLink(String link) {
        // The fragment is split off first, so a "?" or "&" after "#" is never read as part of the
        // query.
        int hash = link.indexOf('#');
        String fragment = hash < 0 ? "" : link.substring(hash);
        String rest = hash < 0 ? link : link.substring(0, hash);

        int q = rest.indexOf('?');
        // A link with no query has nothing to strip and is returned as it was.
        if (q < 0) return link;

        String base = rest.substring(0, q);
        String host = host(base);
        StringBuilder query = new StringBuilder();
        boolean removed = false;
        // The -1 limit keeps trailing empty parts, so "a=1&" still shows up as a dropped empty
        // pair when something else is removed.
        for (String part : rest.substring(q + 1).split("&", -1)) {
            int eq = part.indexOf('=');
            // Names are lower-cased with the ROOT locale so matching is case-insensitive and does
            // not depend on the device language, as in "UTM_Source" matching "utm_".
            String name = (eq < 0 ? part : part.substring(0, eq)).toLowerCase(Locale.ROOT);
            // Empty parts are checked before tracks(), so an empty name can never match a tracking
            // entry.
            if (!part.isEmpty() && tracks(name, host)) {
                removed = true;
                continue;
            }
            if (part.isEmpty()) continue; // drop "a=1&&b=2" rather than keep an empty pair
            if (query.length() > 0) query.append('&');
            query.append(part);
        }
        // The original string is returned unless a parameter was actually removed, so empty pairs
        // and spacing are only tidied when the link changes anyway.
        if (!removed) return link;
        // When every parameter was tracking, the "?" is dropped too, so "a?utm_x=1#f" becomes
        // "a#f".
        return base + (query.length() > 0 ? "?" + query : "") + fragment;
    }

    private static boolean tracks(String name, String host) {
        for (String n : EVERYWHERE) if (n.equals(name)) return true;
        for (String p : PREFIXES) if (name.startsWith(p)) return true;
        for (String[] site : PER_SITE) {
            // Site rules also match subdomains, so "m.youtube.com" uses the "youtube.com" entry;
            // one host can match several entries.
            if (onSite(host, site[0])) {
                for (int i = 1; i < site.length; i++) {
                    if (site[i].equals(name)) return true;
                }
            }
        }
        return false;
    }

    /** The host of a link, lower case, without the scheme, user info or port. */
    private static String host(String base) {
        // The LINK pattern guarantees that "://" is present, so start never lands before the host.
        int start = base.indexOf("://") + 3;
        int end = base.indexOf('/', start);
        String h = end < 0 ? base.substring(start) : base.substring(start, end);
        int at = h.lastIndexOf('@');
        if (at >= 0) h = h.substring(at + 1);
        int colon = h.indexOf(':');
        if (colon >= 0) h = h.substring(0, colon);
        return h.toLowerCase(Locale.ROOT);
    }

    private static boolean onSite(String host, String site) {
        // The dot is required, so "notx.com" does not count as "x.com".
        return host.equals(site) || host.endsWith("." + site);
    }
}
