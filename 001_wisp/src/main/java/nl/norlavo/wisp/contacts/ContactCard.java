package nl.norlavo.wisp.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A numbers card, written as text: the mark and a name on the first line,
 * then one line per number, each with an optional label.
 *
 * <p>The name and labels are capped, and a number that does not fit the
 * expected shape is refused.
 */
public final class ContactCard {
    /** Opens every numbers card. */
    public static final String MARK = "☎";

    /** A variation selector written after the mark; optional on parsing. */
    private static final char SELECTOR = '\ufe0f';

    /** Between a number and its label on a number line. */
    static final String SEPARATOR = " \u00b7 ";

    public static final int MAX_NUMBERS = 3;

    /** The longest a contacts message can be, counted in characters. */
    static final int MAX_TEXT = 400;
    static final int MAX_NAME = 80;
    static final int MAX_LABEL = 30;
    static final int MIN_DIGITS = 3;
    static final int MAX_DIGITS = 15;

    public final String name;
    public final List<Number> numbers;

    private ContactCard(String name, List<Number> numbers) {
        this.name = name;
        this.numbers = List.copyOf(numbers);
    }

    /** One number with its label, which may be null. */
    public record Number(String number, String label) {
        /** The number followed by its label, or just the number. */
        public String line() {
            return label == null ? number : number + SEPARATOR + label;
        }
    }

    /**
     * The card as a message, or null when it cannot be one: no name, no or
     * too many numbers, or a number that is not one.
     */
    public static String format(String name, List<Number> numbers) {
        String n = oneLine(name);
        // Emptiness is checked before the name is cut to MAX_NAME, so a name of only spaces is
        // refused.
        if (n.length() == 0 || numbers.isEmpty() || numbers.size() > MAX_NUMBERS) {
            return null;
        }
        if (n.length() > MAX_NAME) {
            // The cut can end in a space, so it is trimmed again; the result is never empty
            // because the first char is not a space.
            n = n.substring(0, MAX_NAME).trim();
        }
        // The selector and a single space follow the mark, the shape parse expects.
        StringBuilder out = new StringBuilder(MARK).append(SELECTOR).append(' ').append(n);
        for (Number number : numbers) {
            String digits = oneLine(number.number());
            if (!isNumber(digits)) {
                return null;
            }
            String label = number.label() == null ? "" : oneLine(number.label());
            if (label.length() > MAX_LABEL) {
                label = label.substring(0, MAX_LABEL).trim();
            }
            out.append('\n').append(digits);
            if (label.length() > 0) {
                out.append(SEPARATOR).append(label);
            }
        }
        String text = out.toString();
        // Round-tripping through parse guards against anything format lets through that parse
        // would refuse, such as a message over MAX_TEXT.
        return parse(text) != null ? text : null;
    }

    /** The card a received message carries, or null when it is not one.
     * Untrusted input, so every line is checked. */
    public static ContactCard parse(String text) {
        // The length cap comes before any splitting, so huge inputs cost almost nothing.
        if (text == null || text.length() > MAX_TEXT) {
            return null;
        }
        String t = text.replace("\r\n", "\n").trim();
        if (!t.startsWith(MARK)) {
            return null;
        }
        // The -1 limit keeps empty trailing lines, so a blank number line is refused instead of
        // silently dropped.
        String[] lines = t.split("\n", -1);
        if (lines.length < 2 || lines.length > 1 + MAX_NUMBERS) {
            return null;
        }
        // MARK is a single char, so this strips exactly the mark.
        String first = lines[0].substring(MARK.length());
        if (first.length() > 0 && first.charAt(0) == SELECTOR) {
            first = first.substring(1);
        }
        if (first.length() == 0 || first.charAt(0) != ' ') {
            return null;
        }
        String name = first.trim();
        if (name.length() == 0 || name.length() > MAX_NAME) {
            return null;
        }
        List<Number> numbers = new ArrayList<Number>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            // Only the first separator splits the line; any later one stays in the label.
            int at = line.indexOf(SEPARATOR);
            String number = (at < 0 ? line : line.substring(0, at)).trim();
            String label = at < 0 ? null : line.substring(at + SEPARATOR.length()).trim();
            if (!isNumber(number)) {
                return null;
            }
            if (label != null && (label.length() == 0 || label.length() > MAX_LABEL)) {
                return null;
            }
            numbers.add(new Number(number, label));
        }
        return new ContactCard(name, numbers);
    }

    /**
     * A one-line summary: the only number with its label, or the first
     * number and how many more follow.
     */
    public String line() {
        Number primary = numbers.get(0);
        return numbers.size() == 1 ? primary.line()
                : primary.number() + SEPARATOR + (numbers.size() - 1) + " more";
    }

    /**
     * A number line is untrusted input and also the thing a person dials, so
     * it is an exact shape: an optional leading plus, digits and common
     * separators, with between MIN_DIGITS and MAX_DIGITS digits.
     */
    static boolean isNumber(String s) {
        // The cap of 30 chars bounds the loop before the digit count is known.
        if (s.length() == 0 || s.length() > MAX_NUMBERS * 10) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                continue;
            }
            // A plus counts only as the first char; anywhere else it rejects the number.
            if (c == '+' && i == 0) {
                continue;
            }
            if (c == ' ' || c == '-' || c == '(' || c == ')' || c == '.' || c == '/') {
                continue;
            }
            return false;
        }
        return digits >= MIN_DIGITS && digits <= MAX_DIGITS;
    }

    /** A name or a label is one line of a text: anything else is a way of
     * hiding lines inside it. */
    private static String oneLine(String s) {
        // Line breaks become spaces, so a name or label cannot add lines that parse would read as
        // numbers.
        return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ').trim();
    }
}
