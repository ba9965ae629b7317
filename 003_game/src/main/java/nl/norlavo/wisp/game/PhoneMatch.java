package nl.norlavo.wisp.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A full game against the phone: both sides' {@link Game}s, advanced
 * together so each keeps its own record of the agreed position.
 */
public final class PhoneMatch {
    public final GameKind kind;
    public final Strength strength;
    public final boolean alone;

    /** The phone plays every game except puzzles. */
    public static boolean plays(GameKind kind) { return !kind.race(); }

    /** Puzzles are played alone. */
    public static boolean solo(GameKind kind) { return kind.race(); }

    private final Random random;
    private Game me;
    private Game phone;

    /** A puzzle this phone opens and follows, its own clocked attempt. */
    public static PhoneMatch alone(GameKind kind, String level, Random random) {
        return new PhoneMatch(kind, level, random);
    }

    private PhoneMatch(GameKind kind, String level, Random random) {
        if (!kind.race())
            throw new IllegalArgumentException(kind + " isn't a puzzle");
        this.kind = kind;
        this.strength = Strength.NORMAL;
        this.random = random;
        this.alone = true;
        // The puzzle seed is 16 hex digits, zero-padded, so every seed has the same width whatever
        // the long's value.
        String puzzle = String.format(Locale.ROOT, "%016x", random.nextLong());
        // The invite goes in as ours and the phone's acceptance after it, so both records see the
        // same two messages in the same order.
        exchange(GameText.race(kind, level, puzzle), true);
        exchange(GameText.accept(kind), false);
    }

    /** Stamps the clock at the moment the card reaches the player. */
    public synchronized void opened(long now) { this.me = me.opened(now); }

    /** What the player worked this far on, kept so leaving the screen
     *  mid-puzzle doesn't throw it away. */
    public synchronized void saveProgress(String moves) { this.me = me.withProgress(moves); }

    /** Clock time already spent when paused, or -1 while the clock runs. */
    private long away = -1;

    /** Pauses the clock of a solo attempt; {@link #back} resumes it and
     *  the time in between doesn't count. */
    public synchronized void away(long now) {
        // Only a clock that is actually running: a solved attempt must
        // not take on a pause that then runs on past its end.
        if (!alone || away >= 0 || me.startedAt == 0 || me.status != Game.Status.PLAYING)
            return;
        // Stores elapsed time rather than a timestamp, so back() can rebase the start to now minus
        // this and the pause drops out of the clock.
        away = Math.max(0, now - me.startedAt);
    }

    public synchronized void back(long now) {
        if (away < 0) return;
        // Moves the clock start forward by the pause: paused after 30 s and back at time T, the
        // clock restarts as if begun at T - 30 s.
        me = me.clockFrom(now - away);
        away = -1;
    }

    /** Version of the byte format. */
    private static final int FORMAT = 1;

    private PhoneMatch(GameKind kind, Strength strength, boolean alone,
            Random random, Game me, Game phone, long away) {
        this.kind = kind;
        this.strength = strength;
        this.alone = alone;
        this.random = random;
        this.me = me;
        this.phone = phone;
        this.away = away;
    }

    /** Freezes the match — a running solo clock is saved as paused —
     *  behind a versioned byte serialization. */
    public synchronized byte[] toBytes(long now) {
        long paused = away;
        // A running clock is written as paused at now, so a reload resumes from the same elapsed
        // time instead of counting the time the match sat saved.
        if (paused < 0 && alone && me.startedAt != 0 && me.status == Game.Status.PLAYING)
            paused = Math.max(0, now - me.startedAt);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            // The layout is format, kind, strength, alone, paused, then both games
            // length-prefixed; fromBytes reads these in exactly this order.
            out.writeByte(kind.code);
            // Strength is stored by ordinal, so reordering the enum changes what old saves load
            // as.
            out.writeByte(strength.ordinal());
            out.writeBoolean(alone);
            out.writeLong(paused);
            byte[] mine = me.toBytes();
            byte[] theirs = phone.toBytes();
            out.writeInt(mine.length); out.write(mine);
            out.writeInt(theirs.length); out.write(theirs);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream never throws
        }
    }

    /** Rebuilds a saved match with a live randomness source. */
    public static PhoneMatch fromBytes(byte[] data, Random random) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readByte() != FORMAT) throw new IOException("Unknown match format");
        GameKind kind = GameKind.byCode(in.readByte());
        int strength = in.readByte();
        // An unknown kind code or an out-of-range ordinal is rejected before either game is read.
        if (kind == null || strength < 0 || strength >= Strength.values().length)
            throw new IOException("Unknown game");
        boolean alone = in.readBoolean();
        long paused = in.readLong();
        Game me = Game.fromBytes(read(in));
        Game phone = Game.fromBytes(read(in));
        // Both games must be of the match's own kind, or the two records could not describe one
        // position.
        if (me.kind != kind || phone.kind != kind)
            throw new IOException("Mixed games");
        // Any negative paused value is folded to -1, the running-clock marker.
        return new PhoneMatch(kind, Strength.values()[strength], alone, random, me, phone, Math.max(-1, paused));
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int size = in.readInt();
        // A bad length fails here rather than as an out-of-memory that
        // nothing upstream is prepared to catch.
        if (size < 0 || size > 1 << 20) throw new IOException("Bad length");
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * A match against the phone. {@code youFirst} says whether you take the
     * side that moves first.
     */
    public PhoneMatch(GameKind kind, boolean youFirst, Strength strength, Random random) {
        this.kind = kind;
        this.strength = strength;
        this.random = random;
        this.alone = false;
        String board = kind.defaultBoard();
        if (kind == GameKind.SEA_BATTLE) {
            // Both fleets are dealt now; the side that accepts the invite
            // seals its fleet into the acceptance.
            String invite = GameText.invite(kind, board, true);
            // Under SEA_BATTLE the inviting side is the one that moves first, so the invite is
            // ours exactly when we go first.
            exchange(invite, youFirst);
            me = me.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random));
            phone = phone.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random));
            // Only the accepting side's seal rides on the acceptance: the phone's when we invited,
            // ours when the phone did.
            if (youFirst) exchange(GameText.accept(kind, seal(phone)), false);
            else exchange(GameText.accept(kind, seal(me)), true);
        } else {
            // Colour follows whether the first mover is white in this kind: with firstIsWhite
            // false, moving first means playing black.
            boolean iAmWhite = kind.firstIsWhite == youFirst;
            // In these games we always send the invite and the phone accepts, whichever colour we
            // take.
            exchange(GameText.invite(kind, board, iAmWhite), true);
            exchange(GameText.accept(kind), false);
        }
    }

    public synchronized Game game() { return me; }

    /** Deals you a fresh fleet with a fresh salt. */
    public synchronized void shuffleFleet() {
        me = me.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random));
    }

    /** Plays your side of the conversation, parsed against {@link #me}. */
    public synchronized boolean play(String move) {
        GameText t = GameText.parse(move);
        if (t == null) return false;
        // Our move is checked against our own record first; a rejected move changes neither side.
        Game.Step step = Game.step(me, t, move, true, true);
        if (!step.counted) return false;
        me = step.game;
        // The phone's record only learns the move after ours has accepted it, so the two never
        // diverge.
        phone = stepped(phone, move, false);
        // A solved solo puzzle is closed by the phone resigning.
        if (alone && t.type == GameText.Type.SOLVED)
            exchange(GameText.resign(kind), false);
        return true;
    }

    /** Does the phone owe a reply right now? */
    public synchronized boolean phoneToMove() { return next() != null || needsThinking(phone); }

    /** The phone's side of the conversation, or null if nothing is owed. */
    public String reply() {
        Game p;
        synchronized (this) {
            String quick = next();
            if (quick != null) { apply(quick); return quick; }
            if (!needsThinking(phone)) return null;
            p = phone;
        }
        String move = think(p); // the slow part: outside the lock
        synchronized (this) {
            // The reference check only works because every change replaces phone with a new Game;
            // a move computed on an older one is dropped.
            if (move == null || phone != p) return null; // raced a reload or a move of ours
            apply(move);
            return move;
        }
    }

    /** Replies that need no search. */
    private String next() {
        if (phone.status == Game.Status.OVER) {
            // Once the battle is over, the phone shows its fleet and salt
            // if it hasn't yet, so its seal can be checked.
            if (kind == GameKind.SEA_BATTLE && !phone.myFleetShown && !phone.moves.isEmpty() && phone.fleet() != null)
                return GameText.fleet(phone.fleet().text(), SeaBattle.encode(phone.salt()));
            return null;
        }
        if (phone.status != Game.Status.PLAYING) return null;

        // A draw offered to the phone is accepted only in kinds that allow draws and when the
        // phone is level or behind.
        if (phone.drawOffer == Game.Offer.THEIRS && kind.draws && worth(phone) <= 0)
            return GameText.drawAgreed(kind);
        // The phone claims a draw only while it is behind.
        if (kind == GameKind.CHESS && phone.myTurn()
                && phone.chess() != null && phone.chess().claimableDraw()
                && worth(phone) < 0)
            return GameText.claimDraw(kind);
        return null;
    }

    /** The current position as the game's own side would see it. */
    private static int worth(Game g) {
        if (g.kind == GameKind.CHECKERS) {
            Draughts d = g.draughts();
            // The evaluation is negated when the side to move isn't the game's own side, so a
            // positive result always favours that side.
            return d.whiteToMove() == g.meWhite() ? DraughtsAi.evaluate(d) : -DraughtsAi.evaluate(d);
        }
        if (g.kind == GameKind.CHESS && g.chess() != null) {
            Chess c = g.chess().position;
            return c.whiteToMove() == g.meWhite() ? ChessAi.evaluate(c) : -ChessAi.evaluate(c);
        }
        return 0;
    }

    /**
     * A game the phone has to think about: its turn, or while scoring, dead
     * stones named by the other side, or its own proposal still to be made.
     */
    private static boolean needsThinking(Game g) {
        if (g.status != Game.Status.PLAYING || g.kind.race()) return false;
        if (g.scoring())
            return g.deadStonesBy == Game.Offer.THEIRS
                    || (g.myProposal() && g.deadStonesBy == Game.Offer.NONE);
        return g.myTurn();
    }

    private String think(Game p) {
        int ply = p.moves.size();
        switch (kind) {
            case CHECKERS: {
                Draughts.Move m = DraughtsAi.pick(p.draughts(), strength, random);
                return m == null ? null : GameText.move(kind, ply, m.notation());
            }
            case CHESS: {
                Chess.Replay r = p.chess();
                Chess.Move m = r == null ? null : ChessAi.pick(r.position, strength, random);
                return m == null ? null : GameText.move(kind, ply, r.position.san(m));
            }
            case GO:
                return thinkGo(p, ply);
            case SEA_BATTLE: {
                // Answer their shot truthfully, then fire back in the same message.
                String answer = ply == 0 ? "-" : p.answerToTheirShot();
                if (answer == null) return null;
                // When their shot sank the last ship the game ends there and the phone fires
                // nothing back.
                if (answer.equals("x")) return GameText.seaBattle(ply, "x", null);
                int shot = SeaBattleAi.shot(p.shots(true), p.answers(true),
                        strength == Strength.EASY, random);
                if (shot < 0) return null;
                return GameText.seaBattle(ply, answer + " " + SeaBattle.name(shot),
                        p.mySeal == null ? seal(p) : null);
            }
            default: return null;
        }
    }

    private String thinkGo(Game p, int ply) {
        Go.Replay r = p.go();
        if (r == null) return null;
        // Colour 1 is the first mover, 2 the second.
        int colour = p.meFirst ? GoAi.Board.BLACK : GoAi.Board.WHITE;

        if (p.scoring()) {
            List<String> mine = GoAi.deadStones(r.position, random);
            if (p.deadStonesBy == Game.Offer.NONE) return GameText.deadStones(mine);
            // They named the dead: agree when their reading wins for us, or
            // when our own reading doesn't; otherwise play on.
            double asTheyHave = GoAi.scoreFor(r.position, p.deadStones, colour);
            double asIHave = GoAi.scoreFor(r.position, mine, colour);
            return asTheyHave > 0 || asIHave <= 0
                    ? GameText.scoreAgreed()
                    : GameText.playOn();
        }

        // ply is at least 1 here since moves isn't empty, so ply - 1 is the last move.
        boolean theyPassed = !p.moves.isEmpty() && "pass".equals(p.moves.get(ply - 1));
        GoAi.Choice c = GoAi.choose(r, theyPassed, strength, random);
        if (c.resign) return GameText.resign(kind);
        return GameText.move(kind, ply, c.move);
    }

    private void apply(String move) {
        phone = stepped(phone, move, true);
        me = stepped(me, move, false);
    }

    private void exchange(String move, boolean byMe) {
        me = stepped(me, move, byMe);
        phone = stepped(phone, move, !byMe);
    }

    private static Game stepped(Game game, String move, boolean mine) {
        Game.Step r = Game.step(game, GameText.parse(move), move, mine, !mine);
        // A step that yields no game leaves the record as it was.
        return r.game != null ? r.game : game;
    }

    private static String seal(Game g) {
        return SeaBattle.seal(g.fleet(), g.salt());
    }
}
