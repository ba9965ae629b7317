package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.StoredContact;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKeeper;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * The desktop front over the shared game keeper: storage through the desktop
 * store, the on/off setting, and change notifications. Off until the setting
 * turns it on.
 */
public final class DesktopGames {

    private final WispDesktop wisp;
    private final GameKeeper keeper;

    DesktopGames(WispDesktop wisp) {
        this.wisp = wisp;
        DesktopStore store = wisp.store;
        // The keeper sees storage only through this adapter, keyed by normalized address and game
        // kind code.
        this.keeper = new GameKeeper(new GameKeeper.Store() {
            @Override public byte[] game(String c, int k) { return store.game(c, k); }
            @Override public void putGame(String c, int k, byte[] s) throws Exception { store.putGame(c, k, s); }
            @Override public void deleteGame(String c, int k) { store.deleteGame(c, k); }
        }, new SecureRandom());
    }

    public boolean enabled() { return Boolean.parseBoolean(wisp.config.get("games", "false")); }

    public void setEnabled(boolean on) throws IOException {
        wisp.config.set("games", String.valueOf(on));
        wisp.changed();
    }

    /**
     * Games need the setting on and an encrypted chat.
     */
    public boolean available(String address) { return enabled() && wisp.engine.status(address).isEncrypted(); }

    void onText(String address, String text, boolean fromMe) {
        try {
            // Non-game texts return before the status lookup, so ordinary messages cost only a
            // parse.
            if (GameText.parse(text) == null) return;
            if (!wisp.engine.status(address).isEncrypted()) return;
            // The tie rule is passed lazily, so the identity lookup runs only when the keeper
            // asks.
            if (keeper.onText(key(address), text, fromMe, enabled(), () -> winsTies(address))) wisp.changed();
        } catch (Exception e) {
            // Only the exception's class is logged, so no text content reaches the console.
            System.err.println("[wisp] a game text couldn't be applied: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Any storage or parse failure reads as no game rather than an error.
     */
    public Game game(String address, GameKind kind) { try { return keeper.game(key(address), kind); } catch (Exception e) { return null; } }

    public List<Game> games(String address) { try { return keeper.games(key(address)); } catch (Exception e) { return new ArrayList<>(); } }

    /**
     * Invitations open in this chat while games are switched off; none once
     * games are on or when the chat isn't encrypted.
     */
    public List<Game> invitationsWhileOff(String address) {
        if (enabled() || !wisp.engine.status(address).isEncrypted()) return new ArrayList<>();
        try { return keeper.invitations(key(address)); } catch (Exception e) { return new ArrayList<>(); }
    }

    /** Send a game text into the chat. */
    public boolean send(String address, String text) { return wisp.send(address, text); }

    /** Invite to a fresh game. */
    public boolean invite(String address, GameKind kind, String board, boolean iAmWhite) {
        return send(address, GameText.invite(kind, board, iAmWhite));
    }

    /** Invite to a race on a freshly drawn random puzzle. */
    public boolean inviteRace(String address, GameKind kind, String level) {
        // A 64-bit random value as 16 lowercase hex digits, e.g. 255 becomes "00000000000000ff".
        String puzzle = String.format(Locale.ROOT, "%016x",
                new SecureRandom().nextLong());
        return send(address, GameText.race(kind, level, puzzle));
    }

    /** Mark an open game as opened now. */
    public void opened(String address, GameKind kind) throws Exception {
        if (keeper.change(key(address), kind, g -> g.opened(System.currentTimeMillis())))
            wisp.changed();
    }

    /** Remember where the open game stands, locally; no message goes out. */
    public void saveProgress(String address, GameKind kind, String work) throws Exception {
        keeper.change(key(address), kind, g -> g.withProgress(work));
    }

    /** Decline; with games off, the declined game is forgotten as well. */
    public boolean decline(String address, GameKind kind) {
        boolean sent = send(address, GameText.decline(kind));
        // Forgetting waits for a successful send, so a failed decline keeps the invitation.
        if (sent && !enabled()) forget(address, kind);
        return sent;
    }

    /** Accept, turning games on if they were off. */
    public boolean accept(String address, GameKind kind) throws Exception {
        // Turned on before accepting, so the accepted game arrives with games enabled.
        if (!enabled()) setEnabled(true);
        return send(address, keeper.accept(key(address), kind));
    }

    /** Reshuffle my fleet. */
    public void shuffleFleet(String address) throws Exception {
        if (keeper.shuffleFleet(key(address))) wisp.changed();
    }

    /** Withdraw from the game. */
    public void withdraw(String address, GameKind kind) throws Exception {
        if (keeper.withdraw(key(address), kind)) wisp.changed();
    }

    /** Play the game after all. */
    public void playAfterAll(String address, GameKind kind) throws Exception {
        if (keeper.playAfterAll(key(address), kind)) wisp.changed();
    }

    /** Remove a game's state from this chat; the messages stay. */
    public void forget(String address, GameKind kind) {
        wisp.store.deleteGame(key(address), kind.code);
        wisp.changed();
    }

    /** Whether I move first once the game is accepted. */
    public boolean meFirstIfAccepted(String address, Game game) {
        return game.meFirstIfAccepted(winsTies(address));
    }

    private String key(String address) { return wisp.normalize(address); }

    /** Ties go to the side with the lower identity key. */
    private boolean winsTies(String address) {
        try {
            ContactStatus status = wisp.engine.status(address);
            // Prefers the number the status already knows; otherwise the engine's key for the
            // address.
            String contact = status.otherNumber != null ? status.otherNumber.contact : wisp.engine.keyFor(address);
            StoredContact c = wisp.store.contact(contact);
            // Any failure, or an unknown contact, means not winning ties.
            return c != null && GameKeeper.lowerKey(wisp.identity.load().publicKey(), c.identityKey);
        } catch (Exception e) { return false; }
    }
}
