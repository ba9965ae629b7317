package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * Keeps track of the games going on in every chat.
 *
 * <p>It reads the game messages in a chat and keeps each game up to date in
 * the {@link Store}.
 */
public final class GameKeeper {

    /** Where games are kept, so they survive a restart. */
    public interface Store {
        byte[] game(String chat, int gameKind) throws Exception;
        void putGame(String chat, int gameKind, byte[] data) throws Exception;
        void deleteGame(String chat, int gameKind) throws Exception;
    }

    private final Store store;
    private final Random random;

    /** Keeps reads and writes of the stored games from racing. */
    private final Object lock = new Object();

    public GameKeeper(Store store, Random random) {
        this.store = store;
        this.random = random;
    }

    // ---- Reading the chat -------------------------------------------------

    /**
     * Looks at one message and updates whatever game it belongs to.
     *
     * @param text      the message after the app has read it
     * @param fromMe    did I send it
     * @param enabled   whether games are on for this chat; when they are off, only an
     *                  invitation from the other side is taken in
     * @param iWinTies  passed on to {@link Game#step}
     * @return {@code true} if anything changed and was saved
     */
    public boolean onText(String chat, String text, boolean fromMe, boolean enabled, BooleanSupplier iWinTies)
            throws Exception {
        var parsed = GameText.parse(text);
        if (parsed == null) return false;
        // When games are off, my own messages and anything but their invitation are dropped before
        // the store is read, so no game is started or moved.
        if (!enabled && (fromMe || parsed.type != GameText.Type.INVITE)) return false;

        synchronized (lock) {
            var before = game(chat, parsed.kind);
            // The tie flag is read inside the lock, only for messages that got this far.
            var result = Game.step(before, parsed, text, fromMe, iWinTies.getAsBoolean());
            // A game that has just reached a state with no fleet gets one here, before saving, so
            // the stored fleet is the one a later seal commits to.
            var game = withFleetIfNeeded(result.game);
            // Untouched games are not written.
            if (game == null || game == before) return false;
            put(chat, game);
            return true;
        }
    }

    // ---- Queries ------------------------------------------------------

    /** The stored game of this kind in a chat, or null when there is none or it cannot be read. */
    public Game game(String chat, GameKind kind) throws Exception {
        var data = store.game(chat, kind.code);
        // An entry that cannot be read counts as no game, so one bad entry does not stop the rest
        // of the chat from loading.
        try { return data == null ? null : Game.fromBytes(data); }
        catch (Exception e) { return null; }
    }

    /** The games being played in this chat, finished ones included. */
    public List<Game> games(String chat) throws Exception {
        var result = new ArrayList<Game>();
        for (var kind : GameKind.values()) {
            var game = game(chat, kind);
            if (game != null) result.add(game);
        }
        return result;
    }

    /** The invitations in this chat that are waiting on my answer. */
    public List<Game> invitations(String chat) throws Exception {
        var result = new ArrayList<Game>();
        for (var game : games(chat)) {
            if (game.status == Game.Status.INVITED_BY_THEM) result.add(game);
        }
        return result;
    }

    /**
     * Builds the message accepting an invitation.
     *
     * <p>A sea battle has your fleet placed when you accept, since the seal
     * in the message commits to it.
     */
    public String accept(String chat, GameKind kind) throws Exception {
        Game game;
        synchronized (lock) {
            game = game(chat, kind);
            // With no stored game, placed is null and equals game, so nothing is written and the
            // accept message carries no seal.
            var placed = withFleetIfNeeded(game == null ? null : game.theirNewInvitation());
            // Saved before the message is built, so the fleet the seal commits to is the one kept
            // in the store.
            if (placed != game) {
                put(chat, placed);
                game = placed;
            }
        }
        // The seal is computed outside the lock from the game read inside it; only a sea battle
        // with a fleet gets one.
        var seal = game != null && kind == GameKind.SEA_BATTLE && game.fleet() != null
                ? SeaBattle.seal(game.fleet(), game.salt()) : null;
        return GameText.accept(kind, seal);
    }

    /** Places a fresh fleet, for when the one on display is no good. */
    public boolean shuffleFleet(String chat) throws Exception {
        return change(chat, GameKind.SEA_BATTLE,
                g -> g.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random)));
    }

    /** Withdraws from a game. */
    public boolean withdraw(String chat, GameKind kind) throws Exception {
        return change(chat, kind, Game::withdraw);
    }

    /** Changes a game with {@link Game#playAfterAll}. */
    public boolean playAfterAll(String chat, GameKind kind) throws Exception {
        return change(chat, kind, Game::playAfterAll);
    }

    /** Deletes the stored game of this kind, whatever state it is in. */
    public void forget(String chat, GameKind kind) throws Exception {
        // Not under the lock, so it can interleave with a change running at the same time.
        store.deleteGame(chat, kind.code);
    }

    // ---- Changing one ---------------------------------------------------

    public boolean change(String chat, GameKind kind, UnaryOperator<Game> change) throws Exception {
        synchronized (lock) {
            var game = game(chat, kind);
            if (game == null) return false;
            var changed = change.apply(game);
            // A change that returns the same object means "nothing to do", and is neither saved
            // nor reported.
            if (changed == game) return false;
            put(chat, changed);
            return true;
        }
    }

    private void put(String chat, Game g) throws Exception {
        store.putGame(chat, g.kind.code, g.toBytes());
    }

    /**
     * Gives a sea battle that is not over and has neither a fleet nor a seal
     * yet a random fleet, so the seal that commits to it can be sent.
     */
    private Game withFleetIfNeeded(Game game) {
        // A game that already has a seal keeps its fleet even if the fleet is null, so a committed
        // seal is never paired with a new fleet.
        if (game != null && game.kind == GameKind.SEA_BATTLE
                && game.fleet() == null && game.mySeal == null
                && game.status != Game.Status.OVER) {
            return game.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random));
        }
        return game;
    }

    /** Whether {@code a} sorts before {@code b}, comparing unsigned bytes, a shorter prefix first. */
    public static boolean lowerKey(byte[] a, byte[] b) {
        // Bytes are masked to 0..255, so 0x80 sorts above 0x7F; for example {1, 200} is below {2},
        // and {1} is below {1, 0}.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int x = a[i] & 0xFF, y = b[i] & 0xFF;
            if (x != y) return x < y;
        }
        return a.length < b.length;
    }
}
