package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The game messages: one \uD83C\uDFAE line per event, the emoji followed by whitespace.
 * Building writes the plain emoji; parsing also accepts it followed by variation selector-16.
 *
 *  - INVITE  "\uD83C\uDFAE Play go? 19x19, I'm white. Update Hibbem to play."
 *            "\uD83C\uDFAE Play sokoban? level, puzzle 8a02e6b4c148e04b. Update Hibbem to play."
 *            (the last sentence is dropped by [shown])
 *  - ACCEPT  "\uD83C\uDFAE Chess: yes, let's play!" (sea battle adds "Seal " and a seal)
 *  - DECLINE "\uD83C\uDFAE Go: no thanks."
 *  - RESIGN  "\uD83C\uDFAE Sea battle: I give up."
 *  - DRAW_OFFER   "\uD83C\uDFAE Chess: draw?"
 *  - DRAW_AGREED  "\uD83C\uDFAE Checkers: draw agreed."
 *  - CLAIM_DRAW   "\uD83C\uDFAE Chess: I claim a draw."
 *  - WAITING "\uD83C\uDFAE Chess: waiting for 7."
 *  - MOVE    "\uD83C\uDFAE Chess 1. Nf3" (pair numbering n. / n... where the kind uses it,
 *            otherwise a running number with a colon)
 *  - MOVE    "\uD83C\uDFAE Sea battle 2: miss. I shoot D2." (optionally followed by "Seal " and a seal)
 *  - SOLVED  "\uD83C\uDFAE Sokoban: solved in 1:44:28 with 128 moves: " followed by the packed moves
 *  - FLEET   "\uD83C\uDFAE Sea battle fleet: A1-E1 A3-E3 A5-E5 A7-E7 A9-E9 key " followed by the key
 *  - DEAD_STONES  "\uD83C\uDFAE Go: dead stones D4 Q16" or "... dead stones none"
 *  - SCORE_AGREED "\uD83C\uDFAE Go: score agreed."
 *  - PLAY_ON      "\uD83C\uDFAE Go: let's play on."
 *
 * Shots are text: files a-j, ranks 1-10.
 */
public final class GameText {

    public static final String MARK = "\uD83C\uDFAE";

    // variation selector-16, accepted right after MARK
    private static final String SELECTOR = "\uFE0F";

    public enum Type {
        INVITE, ACCEPT, DECLINE, RESIGN, DRAW_OFFER, DRAW_AGREED, CLAIM_DRAW, WAITING, MOVE, FLEET,
        DEAD_STONES, SCORE_AGREED, PLAY_ON, SOLVED
    }

    public final Type type;
    public final GameKind kind;     // always set
    public final String board;      // null unless the invite named one
    public final Boolean inviterWhite; // null when not named or single-colour game
    public final int ply;           // MOVE and WAITING; the solve time in seconds for SOLVED
    public final String move;       // MOVE: the move; SOLVED: sokoban's unpacked moves, else null
    public final String seal;       // ACCEPT and sea battle MOVE: the seal; FLEET: the key; null when absent
    public final String fleet;      // FLEET: the ships, "A1-E1 A3-E3 ...", or null
    public final List<String> points; // DEAD_STONES: the agreed dead stones, points like "D4",
                                    // empty for "dead stones none" ([] when not a dead-stones message)
    public final String puzzle;     // INVITE of a race: the puzzle seed, else null

    private GameText(GameKind kind, Type type, String board, Boolean inviterWhite, int ply,
                     String move, String seal, String fleet, List<String> points) {
        this(kind, type, board, inviterWhite, ply, move, seal, fleet, points, null);
    }

    private GameText(GameKind kind, Type type, String board, Boolean inviterWhite, int ply,
                     String move, String seal, String fleet, List<String> points, String puzzle) {
        this.kind = kind;
        this.type = type;
        this.board = board;
        this.inviterWhite = inviterWhite;
        this.ply = ply;
        this.move = move;
        this.seal = seal;
        this.fleet = fleet;
        this.points = points;
        this.puzzle = puzzle;
    }

    // --- Building ----------------------------------------------------------------------------

    private static GameText of(GameKind kind, Type type) {
        // The defaults for types without data are ply 0, null fields, and an empty, never null,
        // point list.
        return new GameText(kind, type, null, null, 0, null, null, null, List.of());
    }

    /** The solve time in seconds of a SOLVED message. */
    public final int seconds() { return ply; }

    public static String invite(GameKind kind, String board, boolean iAmWhite) {
        List<String> options = new ArrayList<>();
        if (board != null) options.add(board);
        if (kind.colours) options.add("I'm " + (iAmWhite ? "white" : "black"));
        return MARK + " Play " + kind.inSentence() + "? "
            + (options.isEmpty() ? "" : String.join(", ", options) + ". ")
            + "Update Hibbem to play.";
    }

    /** A race challenge on a seeded puzzle. */
    public static String race(GameKind kind, String level, String puzzle) {
        return MARK + " Play " + kind.inSentence() + "? " + level + ", puzzle " + puzzle + ". "
                + "Update Hibbem to play.";
    }

    /** A solve, with its time. */
    public static String solved(GameKind kind, int seconds) {
        return MARK + " " + kind.word + ": solved in " + clock(seconds) + ".";
    }

    /** solved() with the solution appended, packed. */
    public static String solved(GameKind kind, int seconds, String moves) {
        // The count is the length of the unpacked moves, taken before packing.
        return MARK + " " + kind.word + ": solved in " + clock(seconds) + " with "
                + moves.length() + " moves: " + Sokoban.pack(moves);
    }

    /** m:ss, with the hour only when there is one. */
    public static String clock(int seconds) {
        // Worked examples: 6268 seconds gives h=1, m=44, s=28, shown as "1:44:28". 223 seconds
        // gives "3:43". Locale.ROOT keeps the digits ASCII so SOLVED_TEXT can read them back.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, s)
                     : String.format(java.util.Locale.ROOT, "%d:%02d", m, s);
    }

    public static String accept(GameKind kind) {
        return MARK + " " + kind.word + ": yes, let's play!";
    }

    /** The same answer, with the seal appended when there is one. */
    public static String accept(GameKind kind, String seal) {
        // A null seal gives exactly the plain acceptance text.
        return seal == null ? accept(kind) : accept(kind) + " Seal " + seal;
    }

    public static String decline(GameKind kind) {
        return MARK + " " + kind.word + ": no thanks.";
    }

    public static String resign(GameKind kind) {
        return MARK + " " + kind.word + ": I give up.";
    }

    public static String drawOffer(GameKind kind) {
        return MARK + " " + kind.word + ": draw?";
    }

    public static String drawAgreed(GameKind kind) {
        return MARK + " " + kind.word + ": draw agreed.";
    }

    public static String claimDraw(GameKind kind) {
        return MARK + " " + kind.word + ": I claim a draw.";
    }

    /** ply = next move number minus 1. */
    public static String waiting(GameKind kind, int ply) {
        return MARK + " " + kind.word + ": waiting for " + moveNumber(kind, ply);
    }

    /** ply = the move just made. */
    public static String move(GameKind kind, int ply, String move) {
        if (kind == GameKind.SEA_BATTLE) return seaBattle(ply, move, null);
        String number = kind.pairNumbers ? moveNumber(kind, ply) : moveNumber(kind, ply) + ":";
        return MARK + " " + kind.word + " " + number + " " + move;
    }

    /** A sea battle move: the answer to the last shot, the new shot, and optionally the seal. */
    public static String seaBattle(int ply, String move, String seal) {
        String[] parts = move.split(" ");
        // The number shown is always ply + 1, and the same running number is read back by
        // parseMove.
        StringBuilder sb = new StringBuilder(MARK + " Sea battle " + (ply + 1) + ": ");
        switch (parts[0]) {
            // parts[0] is the answer code and parts[1], if present, the new shot, which is the
            // layout parseSeaMove produces.
            case "-" -> {} // first shot: nothing to answer
            case "m" -> sb.append("miss. ");
            case "h" -> sb.append("hit! ");
            case "x" -> sb.append("you sank my last ship. You win! ");
            // Any other code is a sinking. Its first character is dropped and the remainder is put
            // into the sentence.
            default -> sb.append("you sank my ").append(parts[0].substring(1)).append(". ");
        }
        if (parts.length > 1) sb.append("I shoot ").append(parts[1]).append(". ");
        if (seal != null) sb.append("Seal ").append(seal);
        // Each appended sentence ends in a space, so trim drops the last one when no seal follows.
        return sb.toString().trim();
    }

    public static String fleet(String ships, String key) { // ships: "A1-E1 A3-E3 ..."
        return MARK + " Sea battle fleet: " + ships + " key " + key;
    }

    /** The dead stones both players agree on, points like "D4"; [] gives "dead stones none". */
    public static String deadStones(List<String> oneStonePerGroup) {
        // An empty list is written as "none", which parseDeadStones turns back into an empty list.
        return MARK + " Go: dead stones "
                + (oneStonePerGroup.isEmpty() ? "none" : String.join(" ", oneStonePerGroup));
    }

    public static String scoreAgreed() {
        return MARK + " Go: score agreed.";
    }

    /** Play continues instead of scoring. */
    public static String playOn() {
        return MARK + " Go: let's play on.";
    }

    /** Pair numbering ("1.", "1...") where the kind uses it, everything else a running number. */
    public static String moveNumber(GameKind kind, int ply) {
        // Running numbers are ply + 1, so ply 6 gives "7".
        if (!kind.pairNumbers) return String.valueOf(ply + 1);
        // This is the inverse of ply(): ply 12 gives "7." and ply 13 gives "7...".
        return ply / 2 + 1 + (ply % 2 == 0 ? "." : "...");
    }

    // --- Display -------------------------------------------------------------------------------

    private static final java.util.regex.Pattern UPDATE_HINT =
        java.util.regex.Pattern.compile("(?i)\\s*update hibbem to play[.!]*\\s*$");

    /** Display text: an invitation without its update hint; everything else verbatim;
     *  null stays null. */
    public static String shown(String text) {
        if (text == null) return null;
        GameText t = parse(text);
        // Only text that parses as an invite loses its update hint. Every other text, including
        // malformed game lines, is returned unchanged.
        return t == null || t.type != Type.INVITE
            ? text : UPDATE_HINT.matcher(text).replaceFirst("");
    }

    // --- Parsing -------------------------------------------------------------------------------

    private static final java.util.regex.Pattern PAIR_NUMBER =
        java.util.regex.Pattern.compile("(\\d{1,4})(\\.\\.\\.|\\.)");
    private static final java.util.regex.Pattern RUNNING_NUMBER =
        java.util.regex.Pattern.compile("(\\d{1,4}):?");
    /**
     * A seal or key is exactly 22 characters from the URL-safe base64 alphabet. Anything longer or
     * shorter fails the match.
     */
    private static final String SEAL = "([A-Za-z0-9_-]{22})"; // 22 URL-safe base64 characters
    private static final java.util.regex.Pattern DRAUGHTS_MOVE =
        java.util.regex.Pattern.compile("\\d{1,2}(-\\d{1,2}|(x\\d{1,2})+)");
    // castling, or piece move with optional origin disambiguation, or pawn move
    private static final java.util.regex.Pattern CHESS_MOVE = java.util.regex.Pattern.compile(
        "(O-O(-O)?|0-0(-0)?|o-o(-o)?|[KQRBN][a-h]?[1-8]?x?[a-h][1-8]|[a-h](x[a-h])?[1-8](=?[QRBN])?)[+#]?[!?]*");
    private static final java.util.regex.Pattern GO_MOVE =
        java.util.regex.Pattern.compile("(?i)pass|[a-hj-t](1[0-9]|[1-9])"); // point, files skip i
    private static final java.util.regex.Pattern SEA_MOVE =
        // optional answer, optional shot, optional seal
        java.util.regex.Pattern.compile("(?i)(?:(miss|hit|you sank my last ship|you sank my ([2-5]))"
            + "[.!]*(?: you win[.!]*)? ?)?(?:i shoot ([a-j](?:10|[1-9]))[.!]*)? ?(?:seal " + SEAL + ")?[.!]*");
    private static final java.util.regex.Pattern ACCEPT =
        java.util.regex.Pattern.compile("(?i)yes(?:,? let'?s play)?[.!]*(?: seal " + SEAL + ")?[.!]*");

    private static final java.util.regex.Pattern PUZZLE =
        java.util.regex.Pattern.compile("puzzle [0-9a-f]{16}"); // the puzzle seed

    // "solved in 3:43" or "solved in 1:04:21"
    private static final java.util.regex.Pattern SOLVED_TEXT =
        java.util.regex.Pattern.compile("solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d)");
    // the same, with the packed moves appended
    private static final java.util.regex.Pattern SOLVED_MOVES =
        java.util.regex.Pattern.compile("(?i)solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d)"
            + " with \\d+ moves?:? ([A-Za-z0-9_-]+)[.!]*");

    // five ships like "A1-E1", then "key" and the key
    private static final java.util.regex.Pattern FLEET_TEXT =
        java.util.regex.Pattern.compile("(?i)((?:[a-j](?:10|[1-9])-[a-j](?:10|[1-9]) ?){5}) key " + SEAL + "[.!]*");

    /** Null unless the text has the shape of a game message of this version (MARK + space,
     *  known game, recognized rest). */
    public static GameText parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!t.startsWith(MARK)) return null;
        t = t.substring(MARK.length());
        // Some senders append variation selector-16 to the emoji, so it is skipped before the
        // whitespace check and both forms parse alike.
        if (t.startsWith(SELECTOR)) t = t.substring(SELECTOR.length());
        // The emoji must be followed by whitespace, so text that merely starts with the emoji,
        // like "🎮abc", is not a game message.
        if (t.isEmpty() || !Character.isWhitespace(t.charAt(0))) return null;
        t = normalize(t);
        String lower = lower(t);
        // Invites are parsed from the lowercased text, so the board, the puzzle seed and the
        // colour options come out lowercase.
        if (lower.startsWith("play ")) return parseInvite(lower.substring(5));
        // Kinds are tried in declaration order and the first word that prefixes the text wins. A
        // word that is a prefix of another kind's word must therefore come after it.
        for (GameKind kind : GameKind.values()) {
            String word = kind.word.toLowerCase(java.util.Locale.ROOT);
            if (lower.startsWith(word)) {
                // Offsets taken from the lowercased copy apply to t because lower() keeps the
                // length. The move part stays in its typed case, which chess notation needs.
                String rest = t.substring(word.length()), restLower = lower.substring(word.length());
                // This is checked before the ":" branch because the fleet line reads "sea battle
                // fleet:", with no colon right after the word.
                if (kind == GameKind.SEA_BATTLE && restLower.startsWith(" fleet:"))
                    return parseFleet(rest.substring(" fleet:".length()).trim());
                if (rest.startsWith(":")) return parseStatement(kind, rest.substring(1).trim());
                // anything else after the word: try the next game
                if (rest.startsWith(" ")) return parseMove(kind, rest.trim());
            }
        }
        return null; // unknown game word: not ours
    }

    /** Both apostrophe shapes and the backtick to ', ellipsis to "...", × to x,
     *  all space runs to one, trimmed. */
    static String normalize(String s) {
        return s.replace('\u2019', '\'').replace('\u2018', '\'').replace('`', '\'')
                .replace("\u2026", "...").replace('\u00d7', 'x').replaceAll("\\s+", " ").trim();
    }

    private static String lower(String s) { // locale-independent case folding (Turkish i trap)
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    private static String withoutFinalStop(String s) {
        String t = s;
        while (t.endsWith(".") || t.endsWith("!")) t = t.substring(0, t.length() - 1).trim();
        return t;
    }

    private static GameText parseInvite(String t) { // lowercased, apostrophes normalized
        int q = t.indexOf('?');
        if (q < 0) return null;
        GameKind kind = GameKind.byWord(t.substring(0, q).trim());
        if (kind == null) return null;
        String board = null, puzzle = null;
        Boolean white = null;
        String rest = t.substring(q + 1).trim();
        int dot = rest.indexOf('.');
        // Options end at the first dot, which cuts off "Update Hibbem to play." and anything after
        // it.
        String options = dot < 0 ? rest : rest.substring(0, dot);
        for (String part : options.split(",")) {
            String o = part.trim();
            if (o.isEmpty()) continue;
            // Board names are compared lowercased, so they must be listed in lowercase in
            // kind.boards to match.
            if (kind.boards.contains(o)) board = o;
            else if (kind.colours && (o.equals("i'm white") || o.equals("i am white") || o.equals("im white"))) white = true;
            else if (kind.colours && (o.equals("i'm black") || o.equals("i am black") || o.equals("im black"))) white = false;
            else if (kind.race() && PUZZLE.matcher(o).matches())
                puzzle = o.substring("puzzle ".length());
            else break; // stop at the first unknown option
        }
        // A race kind without a valid 16-hex-digit seed is not an invite at all.
        if (kind.race() && puzzle == null) return null; // a race without its puzzle isn't a challenge
        return new GameText(kind, Type.INVITE, board, white, 0, null, null, null, List.of(), puzzle);
    }

    private static GameText parseStatement(GameKind kind, String s) {
        String l = lower(s);
        if (l.startsWith("waiting for ")) {
            int ply = ply(kind, s.substring("waiting for ".length()));
            return ply < 0 ? null
                : new GameText(kind, Type.WAITING, null, null, ply, null, null, null, List.of());
        }
        var accept = ACCEPT.matcher(s);
        if (accept.matches()) {
            String seal = accept.group(1);
            // sea battle acceptances carry a seal, all others never do
            if ((seal != null) != (kind == GameKind.SEA_BATTLE)) return null;
            return new GameText(kind, Type.ACCEPT, null, null, 0, null, seal, null, List.of());
        }
        if (kind == GameKind.GO && l.startsWith("dead stones "))
            return parseDeadStones(s.substring("dead stones ".length()).trim());
        if (kind == GameKind.SOKOBAN) {
            var solved = SOLVED_MOVES.matcher(s);
            if (solved.matches()) {
                // A packed move string that does not unpack rejects the whole message.
                String moves = Sokoban.unpack(solved.group(4));
                if (moves == null) return null;
                // The hour group is absent below one hour, and the total is rebuilt as h*3600 +
                // m*60 + s, matching clock().
                int h = solved.group(1) == null ? 0 : Integer.parseInt(solved.group(1));
                int seconds = h * 3600 + Integer.parseInt(solved.group(2)) * 60
                    + Integer.parseInt(solved.group(3));
                return new GameText(kind, Type.SOLVED, null, null, seconds, moves, null, null, List.of());
            }
        } else if (kind.race()) {
            // Other race kinds state only the time. The text is matched lowercased, with trailing
            // stops removed.
            var solved = SOLVED_TEXT.matcher(withoutFinalStop(l));
            if (solved.matches()) {
                int h = solved.group(1) == null ? 0 : Integer.parseInt(solved.group(1));
                int seconds = h * 3600 + Integer.parseInt(solved.group(2)) * 60
                    + Integer.parseInt(solved.group(3));
                return new GameText(kind, Type.SOLVED, null, null, seconds, null, null, null, List.of());
            }
        }
        // Commas and extra spaces are removed first, so "no, thanks" and "no thanks" both decline.
        String plain = withoutFinalStop(l.replace(",", "").replaceAll(" +", " "));
        return switch (plain) {
            case "no thanks", "no" -> of(kind, Type.DECLINE);
            case "i give up" -> of(kind, Type.RESIGN);
            // A draw offer or agreement for a kind without draws is rejected rather than ignored.
            case "draw?" -> kind.draws ? of(kind, Type.DRAW_OFFER) : null;
            case "draw agreed" -> kind.draws ? of(kind, Type.DRAW_AGREED) : null;
            // Claiming a draw is accepted for chess only.
            case "i claim a draw" -> kind == GameKind.CHESS ? of(kind, Type.CLAIM_DRAW) : null;
            // Go scoring replies are accepted for go only. Both the "let's" and "lets" spellings
            // mean play on.
            case "score agreed", "let's play on", "lets play on" -> kind == GameKind.GO
                ? of(kind, plain.equals("score agreed")
                    ? Type.SCORE_AGREED : Type.PLAY_ON) : null;
            default -> null;
        };
    }

    private static GameText parseDeadStones(String s) {
        String list = withoutFinalStop(s);
        List<String> points = new ArrayList<>();
        if (!list.equalsIgnoreCase("none")) for (String p : list.split(" ")) {
            // "pass" matches GO_MOVE but is not a point, so it is refused as a dead stone.
            if (!GO_MOVE.matcher(p).matches() || p.equalsIgnoreCase("pass")) return null;
            points.add(p.toUpperCase(java.util.Locale.ROOT));
        }
        // An empty list stands for "none". The copy is unmodifiable like the List.of() used by the
        // other types.
        return new GameText(GameKind.GO, Type.DEAD_STONES, null, null, 0, null, null, null, List.copyOf(points));
    }

    private static GameText parseFleet(String s) { // "A1-E1 A3-E3 ... key x", any case
        var m = FLEET_TEXT.matcher(s);
        if (!m.matches()) return null;
        // Group 2 is the key, kept as typed. The ships are uppercased and trimmed of the trailing
        // space the pattern allows.
        return new GameText(GameKind.SEA_BATTLE, Type.FLEET, null, null, 0, null, m.group(2),
            m.group(1).trim().toUpperCase(java.util.Locale.ROOT), List.of());
    }

    private static GameText parseMove(GameKind kind, String s) { // s as typed (case matters)
        int space = s.indexOf(' ');
        if (space < 0) return null;
        String number = s.substring(0, space);
        // A move line without pair numbering must write its number as "7:". A bare "7" is rejected
        // even though ply() would accept it.
        if (!kind.pairNumbers && !number.endsWith(":")) return null; // running numbers need the colon
        int ply = ply(kind, number);
        if (ply < 0) return null;
        String rest = s.substring(space + 1).trim();
        return switch (kind) {
            case CHESS -> { String move = withoutFinalStop(rest);
                yield CHESS_MOVE.matcher(move).matches() ? move(kind, ply, move, null) : null; }
            case CHECKERS -> { String move = lower(withoutFinalStop(rest));
                // Draughts moves are lowercased first so that an uppercase "X" capture matches.
                yield DRAUGHTS_MOVE.matcher(move).matches() ? move(kind, ply, move, null) : null; }
            case GO -> { String move = withoutFinalStop(rest);
                if (!GO_MOVE.matcher(move).matches()) yield null;
                // Points are stored in uppercase and a pass always as lowercase "pass", whatever
                // the typed case.
                yield move(kind, ply, move.equalsIgnoreCase("pass") ? "pass" : move.toUpperCase(java.util.Locale.ROOT), null); }
            case SEA_BATTLE -> parseSeaMove(ply, rest);
            case SUDOKU, SOKOBAN -> null;
            default -> null;
        };
    }

    private static GameText parseSeaMove(int ply, String rest) {
        var m = SEA_MOVE.matcher(rest);
        if (!m.matches()) return null;
        String said = m.group(1), sunkLength = m.group(2), shot = m.group(3), seal = m.group(4);
        String answer = said == null ? "-"
            : said.equalsIgnoreCase("miss") ? "m"
            : said.equalsIgnoreCase("hit") ? "h"
            : sunkLength != null ? SeaBattle.sunk(Integer.parseInt(sunkLength))
            : "x"; // "you sank my last ship" claims the win
        // Only ply 0 may lack an answer, and every later move must answer the previous shot.
        if ((ply == 0) != answer.equals("-")) return null; // only the first move has nothing to answer
        // Claiming the last sinking ends the game, so it must come without a shot, and every other
        // move must carry one.
        if (answer.equals("x") != (shot == null)) return null; // the win claim alone has no shot
        // Shots are uppercased, so "d2" and "D2" give the same move.
        String move = answer.equals("x") ? answer : answer + " " + shot.toUpperCase(java.util.Locale.ROOT);
        return move(GameKind.SEA_BATTLE, ply, move, seal);
    }

    private static GameText move(GameKind kind, int ply, String move, String seal) {
        return new GameText(kind, Type.MOVE, null, null, ply, move, seal, null, List.of());
    }

    /**
     * Worked examples for pair numbering: "1." gives ply 0, "1..." gives 1, and "7..." gives
     * (7-1)*2+1 = 13. For running numbers, "7:" gives ply 6. Numbers below 1 or not matching give
     * -1.
     */
    private static int ply(GameKind kind, String number) { // "7", "7:", "7.", or "7..."
        String n = kind.pairNumbers ? number.trim() : withoutColonStop(number.trim());
        if (kind.pairNumbers) {
            var m = PAIR_NUMBER.matcher(n);
            if (!m.matches()) return -1;
            int k = Integer.parseInt(m.group(1));
            return k < 1 ? -1 : (k - 1) * 2 + (m.group(2).equals("...") ? 1 : 0);
        } else {
            var m = RUNNING_NUMBER.matcher(n);
            if (!m.matches()) return -1;
            int k = Integer.parseInt(m.group(1));
            return k < 1 ? -1 : k - 1;
        }
    }

    /**
     * Only strips a trailing "." or "!" from a bare number like "7." so it reads as "7". "7:" is
     * kept and its colon is consumed by RUNNING_NUMBER.
     */
    private static String withoutColonStop(String s) {
        return s.matches("\\d+[.!]") ? s.substring(0, s.length() - 1) : s;
    }
}
