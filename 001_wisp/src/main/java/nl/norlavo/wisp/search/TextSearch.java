package nl.norlavo.wisp.search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Message search, independent of Android - pure logic. The query is folded to the
 * same form as the texts, and every hit maps back to its message and to its range
 * in the original text: search, highlight and jump.
 *
 * Folding is per code point. When one character folds into several, those pieces
 * all map back to the same range of the original text.
 */
public final class TextSearch {

    private TextSearch() {
    }

    /** One message for the search: its id and its plain text. */
    public static final class Entry {
        public final long id;
        public final String text;

        public Entry(long id, String text) {
            this.id = id;
            // A null text is kept as an empty string, so folding never sees null.
            this.text = text == null ? "" : text;
        }
    }

    /**
     * The texts folded into search form once. While typing, the query is searched
     * against this, instead of folding the whole chat on every letter.
     * {@link #ids}[i] is the message whose form is {@link #folded}[i].
     */
    public static final class Prepared {
        final long[] ids;
        final String[] folded;

        Prepared(long[] ids, String[] folded) {
            this.ids = ids;
            this.folded = folded;
        }

        public int size() {
            return ids.length;
        }

        /** The position of the message with this id; -1 for an unknown id. */
        public int indexOf(long id) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Folds the texts once, so it isn't repeated per query. */
    public static Prepared prepare(List<Entry> entries) {
        long[] ids = new long[entries.size()];
        String[] folded = new String[entries.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = entries.get(i).id;
            folded[i] = fold(entries.get(i).text).text;
        }
        return new Prepared(ids, folded);
    }

    /** The messages whose text contains the query, in the order of the entries. */
    public static List<Long> messagesWith(Prepared chat, String query) {
        // The query is trimmed and then folded in the same way as the texts, so "  GEEL " matches
        // "geél".
        String q = fold(query.trim()).text;
        if (q.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> hits = new ArrayList<>();
        for (int i = 0; i < chat.ids.length; i++) {
            // A plain substring test on the folded forms; a hit may fall across word boundaries.
            if (chat.folded[i].contains(q)) {
                hits.add(chat.ids[i]);
            }
        }
        return hits;
    }

    /** {@link #messagesWith(Prepared, String)} for a one-off query. */
    public static List<Long> messagesWith(List<Entry> entries, String query) {
        return messagesWith(prepare(entries), query);
    }

    /**
     * Every hit of the query in the message text, as [start, end) ranges into the
     * original text - for the highlight. Ascending and non-overlapping. Accents and
     * diacritics are skipped ("Geel" catches "geél"), case is ignored.
     */
    public static List<int[]> find(String text, String query) {
        String q = fold(query.trim()).text;
        List<int[]> hits = new ArrayList<>();
        if (q.isEmpty() || text == null) {
            return hits;
        }
        Folded folded = fold(text);
        int from = 0;
        while (true) {
            // The search resumes after the hit, so overlapping hits are skipped: "aa" in "aaa" is
            // found only once.
            int at = folded.text.indexOf(q, from);
            if (at < 0) {
                break;
            }
            // The accents after the last character of the hit belong to the hit too.
            int end = folded.originEnd[at + q.length() - 1];
            // A mark kept as a separate code point after an ASCII letter folds into its own piece
            // only when it is not ASCII; trailing marks outside the folded hit are added here so
            // the highlight covers "e" plus its accent.
            while (end < text.length() && isMark(text.codePointAt(end))) {
                end += Character.charCount(text.codePointAt(end));
            }
            hits.add(new int[] {folded.origin[at], end});
            from = at + q.length();
        }
        return hits;
    }

    /** The text in search form, with the origin range of every folded character. */
    static final class Folded {
        final String text;

        /** origin[i]: start of the original text's character that folded into text[i]. */
        final int[] origin;

        /** originEnd[i]: end of that same character ({@link #origin}[i], originEnd[i]). */
        final int[] originEnd;

        Folded(String text, int[] origin, int[] originEnd) {
            this.text = text;
            this.origin = origin;
            this.originEnd = originEnd;
        }
    }

    /** Search form: NFD decomposed, diacritics stripped, lowercased. */
    static Folded fold(String s) {
        StringBuilder out = new StringBuilder(s.length());
        List<int[]> map = new ArrayList<>(s.length());
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            int next = i + Character.charCount(cp);
            // ASCII folding keeps a one-to-one map, and every origin range is one code point wide.
            if (cp < 128) {
                // ASCII: lowercased into a single piece, no normalization needed.
                out.append(Character.toLowerCase((char) cp));
                map.add(new int[] {i, next});
                i = next;
                continue;
            }
            // Each code point is decomposed on its own, so marks that follow it as separate code
            // points are folded separately: they decompose to themselves, are dropped, and add
            // nothing to the map.
            String decomposed = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD);
            StringBuilder base = new StringBuilder(2);
            for (int k = 0; k < decomposed.length(); ) {
                int c = decomposed.codePointAt(k);
                int w = Character.charCount(c);
                if (!isMark(c)) {
                    base.appendCodePoint(c);
                }
                k += w;
            }
            // For example 'Ł' → 'l', 'ø' → 'o', 'æ' → "ae", 'Đ'/'ẞ' → "d"/"ss".
            String one = plain(base.toString().toLowerCase(Locale.ROOT));
            for (int k = 0; k < one.length(); k++) {
                out.append(one.charAt(k));
                // Every piece of a multi-letter result maps back to the same original range, so
                // origin and originEnd stay the same length as the folded text.
                map.add(new int[] {i, next});
            }
            i = next;
        }
        int[] origin = new int[map.size()];
        int[] originEnd = new int[map.size()];
        for (int k = 0; k < map.size(); k++) {
            origin[k] = map.get(k)[0];
            originEnd[k] = map.get(k)[1];
        }
        return new Folded(out.toString(), origin, originEnd);
    }

    /** Categories Mn, Mc, Me — diacritics, not letters. */
    private static boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /** Letters NFD leaves as they are, mapped to plain Latin letters. */
    private static String plain(String s) {
        return switch (s) {
            case "ł" -> "l";
            case "ø" -> "o";
            case "đ" -> "d";
            case "ı" -> "i";
            case "æ" -> "ae";
            case "œ" -> "oe";
            case "ß" -> "ss";
            default -> s;
        };
    }
}
