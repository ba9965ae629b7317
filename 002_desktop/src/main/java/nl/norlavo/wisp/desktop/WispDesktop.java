package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.desktop.at.Pdu;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.Disguise;
import nl.norlavo.wisp.engine.EngineStore;
import nl.norlavo.wisp.engine.Platform;
import nl.norlavo.wisp.engine.WispEngine;
import nl.norlavo.wisp.game.GameText;

/**
 * The desktop application's wiring: one engine over the local store and the
 * modem.
 *
 * <ul>
 *   <li><b>Outgoing</b> texts go through a single-thread executor, so they
 *       leave in order and the caller never waits on the modem.</li>
 *   <li><b>Incoming</b> texts and delivery reports are handled one at a time
 *       on their own thread.</li>
 *   <li><b>Timers</b> (maintenance, disappearing texts) run on a scheduler.</li>
 * </ul>
 */
public final class WispDesktop implements AutoCloseable {

    public final Config config;
    public final DesktopStore store;
    public final DesktopIdentity identity;
    /**
     * The engine behind every encrypted operation of this app: sending,
     * receiving, the handshake, verification and disappearing texts.
     */
    public final WispEngine engine;
    private final Modem modem;
    /** How the user is told that something arrived; {@link Notifier#NONE} until set. */
    private volatile Notifier notifier = Notifier.NONE;
    private final DesktopNumbers numbers;
    /** Tracks the operator's delivery reports for sent texts. */
    private final Deliveries deliveries;
    /** Spam hints per chat. */
    public final Spam spam;
    /** Backup and restore. */
    public final Backups backups = new Backups(this);
    /** Game state kept alongside the chats. */
    public final DesktopGames games;
    public final DesktopMusic music = new DesktopMusic(this);
    public final DesktopLists lists = new DesktopLists(this);

    private final Platform.Clock clock;
    private final ExecutorService outbox = daemonThread("wisp-outbox");
    private final ExecutorService inbox = daemonThread("wisp-inbox");
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "wisp-timer");
                t.setDaemon(true);
                return t;
            });
    private final List<Consumer<String>> listeners = new ArrayList<>();
    private final List<Runnable> changeListeners = new ArrayList<>();

    /** One hour in milliseconds. */
    public static final long READABLE_HOUR_MS = 60 * 60 * 1000L;
    private static final String READABLE_CHATS = "readable_chats";

    /** Opens the app with the secrets and the modem that the config selects. */
    public static WispDesktop open(Config config) throws Exception {
        return new WispDesktop(config, Backends.secrets(config), Backends.modem(config));
    }

    public WispDesktop(Config config, Secrets secrets, Modem modem) throws Exception {
        this(config, secrets, modem, System::currentTimeMillis);
    }

    /** Same, with the engine's clock supplied by the caller. */
    public WispDesktop(Config config, Secrets secrets, Modem modem, Platform.Clock clock)
            throws Exception {
        this.config = config;
        this.modem = modem;
        this.clock = clock;
        this.store = new DesktopStore(config.database(), new LocalCipher(secrets), clock);
        this.identity = new DesktopIdentity(secrets);
        this.numbers = new DesktopNumbers(config.countryCode(), config::ownNumber);
        this.deliveries = new Deliveries(store, numbers::normalize, clock);
        this.spam = new Spam(config, store, numbers::normalize);
        // The engine gets everything platform-specific from here: storage, the
        // radio, events, identity, numbers, scheduling, logging, the clock and
        // the user's policy.
        this.engine = new WispEngine(
                new Platform(store, messageLog(), radio(), events(),
                        identity, numbers, scheduler(), log(), clock, new Platform.Policy() {
                            public boolean askBeforeAutomaticTexts() {
                                return WispDesktop.this.askBeforeAutomaticTexts();
                            }

                            public String allowedNumbers() {
                                return WispDesktop.this.allowedNumbersPattern();
                            }

                            public boolean blockShortCodes() {
                                // Read from the config on each call, so a changed setting applies
                                // to the next check.
                                return Boolean.parseBoolean(config.get("block_short_codes", "false"));
                            }

                            public boolean allowSmsExchange() {
                                return Boolean.parseBoolean(config.get("allow_sms_exchange", "true"));
                            }

                            public boolean compressTexts() {
                                return WispDesktop.this.compressTexts();
                            }
                        }),
                new SecureRandom());
        // Made after the engine, which the games use.
        this.games = new DesktopGames(this);
    }

    /** Send a message. May transmit. */
    public boolean send(String address, String text) {
        boolean encrypted = engine.status(address).isEncrypted();
        boolean sent = engine.send(address, text);
        // Games only see texts sent in an encrypted chat.
        if (sent && encrypted) games.onText(address, text, true);
        return sent;
    }

    /** Send a game move together with a message. May transmit. */
    public boolean sendMoveWith(String address, String move, String text) {
        boolean sent = engine.sendMoveWith(address, move, text, null);
        if (sent) games.onText(address, move, true);
        return sent;
    }

    /** Keep a game move waiting to be sent. False when it couldn't be kept. */
    public boolean waitMove(String address, nl.norlavo.wisp.game.GameKind kind, String move) {
        boolean waiting;
        try {
            // An exception from the engine counts as not kept, so the caller only sees false.
            waiting = engine.waitMove(address, kind.code, move);
        } catch (Exception e) {
            waiting = false;
        }
        if (waiting) games.onText(address, move, true);
        // Called even when the move wasn't kept.
        changed();
        return waiting;
    }

    public java.util.List<nl.norlavo.wisp.engine.WaitingMove> waitingMoves(String address) {
        return engine.waitingMoves(address);
    }

    /** Send a waiting game move. May transmit. */
    public boolean sendWaitingMove(String address, nl.norlavo.wisp.game.GameKind kind) {
        boolean sent = engine.sendWaitingMove(address, kind.code, null);
        changed();
        return sent;
    }

    /** Answer a specific message. May transmit. */
    public boolean sendReply(String address, String text, byte[] ref) {
        boolean sent = engine.sendReply(address, text, ref, null);
        if (sent) games.onText(address, text, true);
        return sent;
    }

    /** React to a message with an emoji. */
    public void react(String address, byte[] msgId, String emoji) throws Exception {
        engine.react(address, msgId, emoji);
    }

    /** Every reaction on the messages of this chat. */
    public java.util.List<nl.norlavo.wisp.engine.Reactions.Stored> reactions(String address) {
        return engine.reactions(address);
    }

    /** Send the queued reactions of this chat. May transmit. */
    public boolean sendReactions(String address) {
        return engine.sendReactions(address, null);
    }

    // --- Readable mode

    /** Whether readable mode is allowed in the preferences; default off. */
    public boolean allowReadable() {
        return Boolean.parseBoolean(config.get("allow_readable", "false"));
    }

    public void setAllowReadable(boolean on) throws java.io.IOException {
        config.set("allow_readable", String.valueOf(on));
        // Turning the option off also clears every chat's readable setting, so turning it back on
        // starts with none.
        if (!on) config.set(READABLE_CHATS, "");
    }

    /** Conversations with readable mode on, numbers normalized. */
    private java.util.Set<String> readableChats() {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (String n : config.get(READABLE_CHATS, "").split(",")) {
            if (!n.isBlank()) out.add(n.trim());
        }
        return out;
    }

    /** Readable mode is on for this conversation? The option must be on too. */
    public boolean readableOn(String address) {
        return allowReadable() && readableChats().contains(normalize(address));
    }

    /** Turn readable mode on or off for a chat; turning it on ends disguised mode there. */
    public void setReadable(String address, boolean on) throws java.io.IOException {
        // Readable and disguised modes exclude each other in a chat: turning readable on removes
        // the disguise, and startDisguise turns readable off.
        if (on) disguiseUntil.remove(normalize(address));
        var chats = readableChats();
        if (on) chats.add(normalize(address)); else chats.remove(normalize(address));
        config.set(READABLE_CHATS, String.join(",", chats));
    }

    /** Send a message readably over SMS. May transmit. */
    public boolean sendReadable(String address, String text) {
        if (!engine.maySend(address)) return false;
        // Fewer texts as one plain SMS than as readable parts: send it whole.
        if (plainSmsCount(text) < nl.norlavo.wisp.engine.Readable.smsCount(text)) {
            // Only an encrypted chat logs it as readable.
            boolean marked = engine.status(address).isEncrypted();
            // The row is stored before the send is queued, so the message shows at once with its
            // id; status 2 marks it sent and 3 failed.
            long id = marked ? store.addReadableOutgoing(address, text)
                    : store.addPlainOutgoing(address, text);
            outbox.execute(() -> {
                try {
                    Modem.Sent sent = modem.send(address, text, true);
                    countSent(sent.parts, false);
                    // Only the readable row is marked with its SMS count; a plain row is not
                    // marked.
                    if (marked) store.markTexts(id, sent.parts);
                    store.setStatus(id, DesktopStore.STATUS_SENT);
                    deliveries.sent(address, sent, id, -1, -1);
                    changed();
                } catch (java.io.IOException e) {
                    store.setStatus(id, DesktopStore.STATUS_FAILED);
                    emit("sending failed: " + e.getMessage());
                }
            });
            changed();
            return true;
        }
        // Otherwise each readable part goes out as its own text.
        for (String part : nl.norlavo.wisp.engine.Readable.parts(text)) {
            long id = store.addReadableOutgoing(address, part);
            // Marked up front: each part is sent as one framed text.
            store.markTexts(id, 1);   // one text per part
            String frame = nl.norlavo.wisp.engine.Readable.frame(part);
            outbox.execute(() -> {
                try {
                    Modem.Sent sent = modem.send(address, frame, true);
                    countSent(sent.parts, false);
                    store.setStatus(id, DesktopStore.STATUS_SENT);
                    deliveries.sent(address, sent, id, -1, -1);
                    changed();
                } catch (java.io.IOException e) {
                    store.setStatus(id, DesktopStore.STATUS_FAILED);
                    emit("sending failed: " + e.getMessage());
                }
            });
        }
        changed();
        return true;
    }

    // --- Disguised mode

    /** End time (epoch ms) of disguised mode per normalized number. */
    private final java.util.Map<String, Long> disguiseUntil = new java.util.concurrent.ConcurrentHashMap<>();
    /** How long disguised pieces are kept before they are shown as plain text. */
    static final long DISGUISED_KEEP_MS = 24 * 60 * 60 * 1000L;
    private static final String SHARING_CHATS = "sharing_chats";
    private static final String SHARING_DISGUISED = "sharing_disguised";
    private ScheduledFuture<?> timerRun;

    /** Whether disguised mode is allowed in the preferences; default off. */
    public boolean allowDisguise() {
        return Boolean.parseBoolean(config.get("allow_disguise", "false"));
    }

    public void setAllowDisguise(boolean on) throws java.io.IOException {
        config.set("allow_disguise", String.valueOf(on));
        // Only the in-memory end times are cleared; they aren't saved to the config.
        if (!on) disguiseUntil.clear();   // turning the option off ends every disguise
    }

    /** Disguise this chat for an hour; readable mode goes off. */
    public void startDisguise(String address) throws java.io.IOException {
        setReadable(address, false);
        // The end time is one hour from the engine's clock, which is why disguiseLeft returns
        // nothing beyond an hour.
        disguiseUntil.put(normalize(address), now() + 60 * 60 * 1000L);
    }

    /** End disguised mode for this chat. */
    public void stopDisguise(String address) {
        disguiseUntil.remove(normalize(address));
    }

    /** Milliseconds of disguised mode left for this chat, or 0. */
    public long disguiseLeft(String address) {
        // With the option off no chat is disguised, whatever the map still holds.
        if (!allowDisguise()) return 0L;
        long left = disguiseUntil.getOrDefault(normalize(address), 0L) - now();
        // Also returns 0 when the end lies more than an hour ahead, e.g. after the clock went
        // back.
        return left > 0L && left <= 60 * 60 * 1000L ? left : 0L;
    }

    /** Send a message disguised. May transmit. */
    public boolean sendDisguised(String address, String text) {
        boolean encrypted = engine.status(address).isEncrypted();
        boolean sent = engine.sendDisguised(address, text);
        if (sent && encrypted) games.onText(address, text, true);
        changed();
        return sent;
    }

    /**
     * Keep the disguised pieces from an encrypted contact and open every set
     * that is complete. True when the text was disguised pieces; false for
     * anything else.
     */
    private boolean disguisedPiece(String from, String text, long sentAt) {
        // Texts starting with "#w" are wisp frames, and pieces are only accepted from encrypted
        // contacts; either way the text goes on to the normal handling.
        if (text.startsWith("#w") || !engine.status(from).isEncrypted()) return false;
        // A text may hold several pieces, one per line; a line that isn't a
        // piece means the text isn't disguised.
        String[] lines = text.split("\n");
        java.util.List<Disguise.Piece> found = new java.util.ArrayList<>();
        for (String line : lines) {
            Disguise.Piece piece = Disguise.reveal(line.trim());
            // One line that isn't a piece rejects the whole text, before anything is stored, so a
            // mixed text is never half kept.
            if (piece == null) return false;
            found.add(piece);
        }
        // Pieces are stored under the engine's key for the contact, not the raw address, so pieces
        // from different notations of one number join into the same set.
        String key = engine.keyFor(from);
        for (int i = 0; i < found.size(); i++) {
            store.addDisguisedPiece(key, from, found.get(i), lines[i].trim(), sentAt);
        }
        // Each complete set opens on its own.
        for (int set : found.stream().map(p -> p.set).distinct().toList()) {
            java.util.List<DesktopStore.DisguisedText> pieces = store.disguisedPieces(key, set);
            byte[] ciphertext = Disguise.join(
                    pieces.stream().map(DesktopStore.DisguisedText::piece).toList());
            // join returns null while pieces of the set are still missing; the stored pieces stay
            // and a later text may complete the set.
            if (ciphertext == null) continue;   // pieces missing: keep waiting
            // The earliest piece's send time dates the opened message; orElse only applies to an
            // empty list.
            long first = pieces.stream().mapToLong(DesktopStore.DisguisedText::sentAt)
                    .min().orElse(sentAt);
            engine.handleDisguised(from, ciphertext, first, pieces.size());
            // A joined set is forgotten right after it is handled, so it is never opened twice.
            store.forgetDisguised(key, set);
        }
        changed();
        return true;
    }

    /** Disguised sets of this chat still waiting for pieces. */
    public java.util.List<int[]> disguisedWaiting(String address) {
        return store.disguisedWaiting(engine.keyFor(address));
    }

    // --- Sharing

    public boolean allowSharing() {
        return Boolean.parseBoolean(config.get("allow_sharing", "false"));
    }

    public void setAllowSharing(boolean on) throws java.io.IOException {
        config.set("allow_sharing", String.valueOf(on));
        if (!on) {
            // Turning sharing off clears both lists, so turning it back on starts with none.
            config.set(SHARING_CHATS, "");
            config.set(SHARING_DISGUISED, "");
        }
    }

    private java.util.Set<String> configSet(String key) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (String n : config.get(key, "").split(",")) {
            if (!n.isBlank()) out.add(n.trim());
        }
        return out;
    }

    private void configSet(String key, String address, boolean in)
            throws java.io.IOException {
        var set = configSet(key);
        if (in) set.add(normalize(address)); else set.remove(normalize(address));
        config.set(key, String.join(",", set));
    }

    /** Sharing is on for this conversation? The option must be on too. */
    public boolean sharingOn(String address) {
        return allowSharing() && configSet(SHARING_CHATS).contains(normalize(address));
    }

    /** The conversations with sharing on. */
    public java.util.List<String> sharingChats() {
        return allowSharing() ? new java.util.ArrayList<>(configSet(SHARING_CHATS)) : java.util.List.of();
    }

    /** Turn sharing on or off for a chat. */
    public void setSharing(String address, boolean on) throws java.io.IOException {
        configSet(SHARING_CHATS, address, on);
        // Every change to sharing, on or off, also clears disguised sharing for the chat.
        configSet(SHARING_DISGUISED, address, false);   // disguised sharing starts off again
        changed();
    }

    /** Share disguised in this chat? */
    public boolean shareDisguised(String address) {
        return sharingOn(address) && configSet(SHARING_DISGUISED).contains(normalize(address));
    }

    public void setShareDisguised(String address, boolean on) throws java.io.IOException {
        // Disguised sharing can't be turned on without sharing; the call is ignored then.
        if (on && !sharingOn(address)) return;   // only while sharing is on
        configSet(SHARING_DISGUISED, address, on);
        changed();
    }

    /** Prepare a message to share; returns the texts to share, or null. */
    public java.util.List<String> sendShared(String address, String text, boolean disguised) {
        java.util.List<String> texts = engine.sendShared(address, text, disguised);
        if (texts != null) games.onText(address, text, true);
        changed();
        return texts;
    }

    /** Outcome of a paste. */
    public enum Pasted {
        /** A message opened. */
        OPENED,
        /** Kept; pieces are still missing. */
        WAITING,
        /** Could not be opened in this chat. */
        NOT_OPENED,
        /** Not Hibbem text. */
        NOT_HIBBEM,
    }

    /**
     * Handle text pasted into a chat: wisp frames or disguised pieces, one
     * per line.
     */
    public Pasted paste(String address, String text) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String line : text.split("\\R")) if (!line.trim().isEmpty()) lines.add(line.trim());
        if (lines.isEmpty()) return Pasted.NOT_HIBBEM;
        try {
            // Frames only when every line starts with "#w"; a mix falls through to the piece check
            // and ends as NOT_HIBBEM.
            if (lines.stream().allMatch(l -> l.startsWith("#w"))) {
                boolean opened = false;
                for (String line : lines) {
                    WispEngine.Pasted r = engine.receivePasted(address, line);
                    // The first frame that can't be opened ends the paste; the frames before it
                    // stay handled.
                    if (r == WispEngine.Pasted.NOT_OPENED) return Pasted.NOT_OPENED;
                    opened |= r == WispEngine.Pasted.OPENED;
                }
                // WAITING when every frame was accepted but none completed a message.
                return opened ? Pasted.OPENED : Pasted.WAITING;
            }
            // Otherwise every line must be a disguised piece.
            java.util.List<Disguise.Piece> pieces = new java.util.ArrayList<>();
            for (String line : lines) {
                Disguise.Piece piece = Disguise.reveal(line);
                if (piece == null) return Pasted.NOT_HIBBEM;
                pieces.add(piece);
            }
            // Pieces are only checked for an encrypted chat after all lines parsed, so non-pieces
            // still give NOT_HIBBEM there.
            if (!engine.status(address).isEncrypted()) return Pasted.NOT_OPENED;
            String key = engine.keyFor(address);
            // Pasted pieces carry no send time; the paste time stands in for all of them.
            long now = now();
            for (int i = 0; i < pieces.size(); i++) {
                store.addDisguisedPiece(key, address, pieces.get(i), lines.get(i), now);
            }
            Pasted result = Pasted.WAITING;
            for (int set : pieces.stream().map(p -> p.set).distinct().toList()) {
                java.util.List<DesktopStore.DisguisedText> setPieces =
                        store.disguisedPieces(key, set);
                byte[] ciphertext = Disguise.join(setPieces.stream()
                        .map(DesktopStore.DisguisedText::piece).toList());
                if (ciphertext == null) continue;   // pieces missing: keep waiting
                long first = setPieces.stream().mapToLong(DesktopStore.DisguisedText::sentAt)
                        .min().orElse(now);
                boolean opened = engine.handleDisguised(address, ciphertext, first, true);
                store.forgetDisguised(key, set);
                // With several sets, the last complete set decides the result.
                result = opened ? Pasted.OPENED : Pasted.NOT_OPENED;
            }
            return result;
        } finally {
            changed();
        }
    }

    /** Whether the text is all wisp frames or all disguised pieces. */
    public static boolean looksShared(String text) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String line : text.split("\\R")) if (!line.trim().isEmpty()) lines.add(line.trim());
        if (lines.isEmpty()) return false;
        // Uses Frames.parse, so this check is stricter than paste()'s "#w" prefix test.
        if (lines.stream().allMatch(l -> Frames.parse(l) != null)) return true;
        return lines.stream().allMatch(l -> Disguise.reveal(l) != null);
    }

    /** Show disguised pieces kept longer than a day as plain incoming texts. */
    private void releaseDisguised() {
        // Pieces older than DISGUISED_KEEP_MS, a day, are taken from the store and shown as plain
        // texts, counted as unencrypted arrivals.
        for (DesktopStore.DisguisedText t : store.takeDisguisedBefore(now() - DISGUISED_KEEP_MS)) {
            store.addPlainIncoming(t.sender(), t.body(), t.sentAt(),
                    engine.noteUnencryptedIncoming(t.sender()));
            notifier.show(nameOf(t.sender()), t.body());
        }
    }

    /** Number of SMS the text takes when sent plain. */
    public static int plainSmsCount(String text) {
        // Only the PDU count matters, so the destination number doesn't change the result.
        return Pdu.submit(
                "+31600000000", text, 0, false).size();   // a placeholder number; only the text is counted
    }

    /** Start listening to the modem and run maintenance every five minutes. */
    public void start() throws IOException {
        modem.start(new Modem.Listener() {
            @Override
            public void onSms(String from, String text, long sentAt) throws Exception {
                // Waits for the inbox thread so texts are handled one at a time and in the order
                // the modem delivers them; an exception from receive reaches the modem as the
                // cause of get().
                inbox.submit(() -> receive(from, text, sentAt)).get();
            }

            @Override
            public void onDeliveryReport(String key, int status) {
                inbox.execute(() -> {
                    if (deliveries.report(key, status)) changed();
                });
            }
        });
        // The first maintenance runs after one minute, then five minutes after each run ends, so
        // runs never overlap.
        timer.scheduleWithFixedDelay(this::maintenance, 1, 5, TimeUnit.MINUTES);
    }

    /** The chat line describing how far the set-up texts got. */
    public String setupProgress(String address, ContactStatus status) {
        return deliveries.line(address, status);
    }

    private void receive(String from, String text, long sentAt) {
        // Texts from blocked numbers are dropped.
        if (isBlocked(from)) return;
        // Readable frames are opened first; a readable text then skips the disguise and engine
        // paths and is stored as readable.
        String readable = nl.norlavo.wisp.engine.Readable.open(text);
        if (readable != null) text = readable;
        // Disguised pieces are kept until their set is complete.
        if (readable == null && disguisedPiece(from, text, sentAt)) {
            changed();
            return;
        }
        if (readable != null || !engine.handleIncoming(from, text, sentAt)) {
            // Not handled by the engine: store and show it as a readable or plain text.
            if (readable != null) engine.noteReadableIncoming(from);
            // Readable texts always warn; plain texts warn when the engine says so, which also
            // records the unencrypted arrival.
            boolean warn = readable != null || engine.noteUnencryptedIncoming(from);
            // A readable text is loud only in an encrypted chat; a plain text is loud exactly when
            // it warns.
            boolean loud = readable != null
                    ? engine.status(from).isEncrypted() : warn;
            if (readable != null) {
                // A readable incoming text is always one SMS.
                store.markTexts(store.addReadableIncoming(from, text, sentAt), 1);
            } else {
                store.addPlainIncoming(from, text, sentAt, warn);
            }
            emit((loud ? "unencrypted message from " : "message from ") + nameOf(from)
                    + ": " + text);
            // Spam is only checked for quiet texts, so a loud notice is never relabelled as spam.
            boolean spammy = !loud && likelySpam(from, text);
            notifier.show(
                    loud ? "Unencrypted message from " + nameOf(from)
                            : spammy ? "Potential spam from " + nameOf(from)
                            : nameOf(from),
                    spammy ? text + "\nNot expected? Open the conversation to block the number."
                            : text);
        }
        changed();
    }

    /** Whether this text looks like spam in its chat. See {@link Spam}. */
    private boolean likelySpam(String from, String text) {
        Spam.Chat chat = spamCheck(from);
        return chat != null && chat.likelySpam(text);
    }

    /** The spam verdict for a chat; the contact's name is passed only when one is known. */
    public Spam.Chat spamCheck(String address) {
        String name = nameOf(address);
        return spam.forChat(address, sameNumber(address),
                name.equals(address) ? null : name);
    }

    /** Block a number, stored normalized. */
    public void block(String address) {
        store.block(normalize(address));
        changed();
    }

    /** Lift every block on this number, in whatever notation it was stored. */
    public void unblock(String address) {
        for (String b : store.blocked()) {
            // Every stored entry of the number is removed, whatever notation it was blocked in.
            if (sameBlocked(b, address)) store.unblock(b);
        }
        changed();
    }

    public boolean isBlocked(String address) {
        for (String b : store.blocked()) {
            if (sameBlocked(b, address)) return true;
        }
        return false;
    }

    /** A block matches as typed, normalized, or as another notation of the same number. */
    private boolean sameBlocked(String blocked, String address) {
        // A stored block matches by exact text, its normalized form, or another notation of the
        // same number.
        return blocked.equals(address)
                || blocked.equals(normalize(address))
                || numbers.same(blocked, address);
    }

    public List<String> blockedNumbers() {
        return store.blocked();
    }

    private void maintenance() {
        try {
            engine.maintenance();
        } catch (Exception e) {
            System.err.println("Maintenance failed: " + e);
        }
        // Disguised pieces kept too long are shown as plain texts, on the inbox thread.
        try {
            // Runs on the inbox thread and is waited for, so releasing old pieces never races with
            // receive() storing or joining pieces of the same set.
            inbox.submit(this::releaseDisguised).get();
        } catch (Exception e) {
            System.err.println("Could not release old disguised pieces: " + e);
        }
        changed();
    }

    public synchronized void onChange(Runnable listener) {
        changeListeners.add(listener);
    }

    public synchronized void removeOnChange(Runnable listener) {
        changeListeners.remove(listener);
    }

    /**
     * Broadcast that the message list may have changed.
     *
     * <p>Design pattern: <b>Observer</b>. The UI doesn't poll the database;
     * every change calls this, and whoever is listening refreshes.
     */
    public void changed() {
        List<Runnable> copy;
        synchronized (this) {
            // Listeners are copied under the lock and run outside it, so a listener can add or
            // remove listeners without deadlock or a concurrent-modification error.
            copy = new ArrayList<>(changeListeners);
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    public synchronized void onEvent(Consumer<String> listener) {
        listeners.add(listener);
    }

    private void emit(String text) {
        List<Consumer<String>> copy;
        synchronized (this) {
            // Same copy-then-call as in changed().
            copy = new ArrayList<>(listeners);
        }
        for (Consumer<String> l : copy) {
            l.accept(text);
        }
        changed();
    }

    public void setNotifier(Notifier n) {
        // Null resets to NONE, so notifier.show can always be called.
        this.notifier = n == null ? Notifier.NONE : n;
    }

    /** Ask before sending automatic texts? Default yes. */
    public boolean askBeforeAutomaticTexts() {
        return Boolean.parseBoolean(config.get("ask_automatic", "true"));
    }

    /** Compress texts? Default yes. */
    public boolean compressTexts() {
        return Boolean.parseBoolean(config.get("compress_texts", "true"));
    }

    /** The pattern of numbers that may be texted, from the settings. */
    public String allowedNumbersPattern() {
        return nl.norlavo.wisp.engine.NumberRules.pattern(
                config.get("numbers_rule", "all"),
                config.get("numbers_custom", ""));
    }

    /** (all texts sent, automatic texts sent). */
    public long[] sentCounts() {
        return new long[]{
                Long.parseLong(config.get("sent.total", "0")),
                Long.parseLong(config.get("sent.automatic", "0"))};
    }

    /** Add sent texts to the counters. */
    private synchronized void countSent(int sms, boolean automatic) {
        // A parse error of a stored counter is not caught here and reaches the sender.
        try {
            long[] c = sentCounts();
            // e.g. total 10 and a 3-part send stores 13; automatic is only raised for automatic
            // texts.
            config.set("sent.total", String.valueOf(c[0] + sms));
            if (automatic) config.set("sent.automatic", String.valueOf(c[1] + sms));
        } catch (IOException e) {
            // A counter that can't be saved never stops a send.
            System.err.println("Couldn't save the text counter: " + e.getMessage());
        }
    }

    public String modemDescription() {
        return modem.describe();
    }

    /**
     * The addresses that are one counterparty: the address itself and every
     * stored notation of the same number.
     */
    public java.util.Set<String> sameNumber(String address) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // The address itself is always included, even when no message is stored under it.
        out.add(address);
        for (String a : store.latestPerAddress().keySet()) {
            if (a.equals(address) || numbers.same(a, address)) out.add(a);
        }
        return out;
    }

    /** The saved messages as the engine sees them: id, time, direction. */
    public static List<Platform.Entry> entries(List<DesktopStore.Message> messages) {
        List<Platform.Entry> out = new ArrayList<>(messages.size());
        for (DesktopStore.Message m : messages) {
            out.add(new Platform.Entry(m.id, m.date, m.outgoing));
        }
        return out;
    }

    /** The messages minus the ones that have disappeared. */
    public List<DesktopStore.Message> visible(String address,
                                              List<DesktopStore.Message> messages) {
        Set<Long> gone = engine.expired(address, entries(messages));
        if (gone.isEmpty()) return messages;
        List<DesktopStore.Message> out = new ArrayList<>(messages.size());
        for (DesktopStore.Message m : messages) {
            if (!gone.contains(m.id)) {
                out.add(m);
            }
        }
        return out;
    }

    /** One line in the conversation list. */
    public static final class Conversation {
        public final String address;
        public final String name;
        public final DesktopStore.Message latest;
        public final int unread;
        public final String draft;

        /** The set-up state of this conversation, shown on its line. */
        public final WispEngine.SetupLine setup;

        Conversation(String address, String name, DesktopStore.Message latest,
                     int unread, String draft, WispEngine.SetupLine setup) {
            this.address = address;
            this.name = name;
            this.latest = latest;
            this.unread = unread;
            this.draft = draft;
            this.setup = setup;
        }
    }

    /**
     * The conversations, one per number. Known addresses with a set-up but
     * without messages are listed first.
     */
    public List<Conversation> conversations() {
        // Expired disappearing texts are removed before the list is read, so they don't show as
        // the latest message.
        engine.sweepTimers();   // remove what expired first
        Map<String, DesktopStore.Message> latest = store.latestPerAddress();
        Map<String, Integer> unread = store.unreadCounts();
        Map<String, String> drafts = store.drafts();

        // Group the notations of one number under one key.
        List<String> keys = new ArrayList<>();
        Map<String, DesktopStore.Message> newest = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, DesktopStore.Message> e : latest.entrySet()) {
            String a = e.getKey();
            String key = null;
            for (String k : keys) {
                // Each stored address joins the first key that is its normalized form or the same
                // number; the first address of a group supplies its latest message.
                if (k.equals(numbers.normalize(a)) || numbers.same(k, a)) {
                    key = k;
                    break;
                }
            }
            if (key == null) {
                key = numbers.normalize(a);
                keys.add(key);
                newest.put(key, e.getValue());
            }
            // Unread counts of every notation add up under the group's key.
            counts.merge(key, unread.getOrDefault(a, 0), Integer::sum);
        }

        List<Conversation> out = new ArrayList<>();
        for (String a : store.knownAddresses()) {
            // Known addresses with no messages are listed only when a handshake is stored for
            // them.
            if (!store.hasHandshake(a, EngineStore.INCOMING)) continue;
            boolean listed = false;
            // Addresses already listed under a message key are skipped to avoid two lines for one
            // number.
            for (String k : keys) listed |= k.equals(a) || numbers.same(k, a);
            if (!listed) {
                out.add(new Conversation(
                        a, nameOf(a), null, 0, drafts.get(normalize(a)), engine.setupLine(a)));
            }
        }
        for (String k : keys) {
            out.add(new Conversation(
                    k, nameOf(k), newest.get(k), counts.getOrDefault(k, 0), drafts.get(k),
                    engine.setupLine(k)));
        }
        return out;
    }

    /** The name of a conversation partner, or the number if none is known. */
    public String nameOf(String address) {
        Map<String, String> names = store.names();
        String exact = names.get(address);
        // An exact name wins over a name stored for another notation.
        if (exact != null) return exact;

        // The same number in another notation.
        for (Map.Entry<String, String> e : names.entrySet()) {
            // With several notations named, the first match in the map's order wins.
            if (numbers.same(e.getKey(), address)) return e.getValue();
        }
        return address;
    }

    /** Canonical form of a number. */
    public String normalize(String address) {
        return numbers.normalize(address);
    }

    /**
     * Delete a conversation in every notation of the number, with its draft,
     * games, lists, reactions and waiting moves.
     */
    public void deleteConversation(String address) {
        // Messages go in every notation; the draft, games and lists are keyed by the normalized
        // number, reactions and waiting moves by the engine's key.
        store.deleteConversation(sameNumber(address));
        store.putDraft(normalize(address), "");
        store.deleteGames(normalize(address));
        store.deleteLists(normalize(address));
        store.deleteReactions(engine.keyFor(address));
        store.deleteWaitingMoves(engine.keyFor(address));
    }

    /** The engine's clock. */
    public long now() {
        return clock.now();
    }

    /** The unsent text of a conversation. */
    public String draft(String address) {
        return store.draft(normalize(address));
    }

    public void saveDraft(String address, String text) {
        store.putDraft(normalize(address), text);
    }

    /** Runs the engine's maintenance and timers on the app's timer. */
    private Platform.Scheduler scheduler() {
        return new Platform.Scheduler() {
            @Override
            public void scheduleMaintenance(long delayMs) {
                timer.schedule(WispDesktop.this::maintenance, delayMs, TimeUnit.MILLISECONDS);
            }

            @Override
            public void scheduleTimers(long delayMs) {
                // Only the latest timer run stays scheduled.
                synchronized (WispDesktop.this) {
                    // Cancelling without interrupting lets a run already under way finish; only
                    // the pending run is replaced, so many calls leave one scheduled run.
                    if (timerRun != null) timerRun.cancel(false);
                    timerRun = timer.schedule(WispDesktop.this::maintenance,
                            delayMs, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    /** The engine's view of the message store. */
    private Platform.MessageLog messageLog() {
        return new Platform.MessageLog() {
            @Override
            public long addEncryptedOutgoing(String address) {
                return store.addEncryptedOutgoing(address);
            }

            @Override
            public long addEncryptedIncoming(String address, long sentAt) {
                return store.addEncryptedIncoming(address, sentAt);
            }

            @Override
            public void addUnreadableIncoming(String address, long sentAt) {
                store.addUnreadableIncoming(address, sentAt);
            }

            @Override
            public long addFailedEncryptedOutgoing(String address) {
                return store.addFailedEncryptedOutgoing(address);
            }

            @Override
            public long addEncryptedAlong(String address) {
                return store.addEncryptedAlong(address);
            }

            /** Marks a shared message as sent. */
            @Override
            public void shared(long id) {
                store.setStatus(id, DesktopStore.STATUS_SENT);
            }

            /** The rows of a chat in every notation of the number. */
            @Override
            public List<Platform.Entry> chat(String address) {
                return store.entries(sameNumber(address));
            }

            @Override
            public void delete(long id) {
                store.deleteMessage(id);
            }

            @Override
            public long dateOf(long id) {
                return store.dateOf(id);
            }

            @Override
            public String addressOf(long id) {
                return store.addressOf(id);
            }
        };
    }

    /** Sends plain texts and frames through the modem on the outbox thread. */
    private Platform.Radio radio() {
        return new Platform.Radio() {
            @Override
            public void sendPlain(String address, String text) {
                long id = store.addPlainOutgoing(address, text);
                outbox.execute(() -> {
                    try {
                        Modem.Sent sent = modem.send(address, text, true);
                        countSent(sent.parts, false);
                        store.setStatus(id, DesktopStore.STATUS_SENT);
                        deliveries.sent(address, sent, id, -1, -1);
                        changed();
                    } catch (IOException e) {
                        store.setStatus(id, DesktopStore.STATUS_FAILED);
                        emit("sending failed: " + e.getMessage());
                    }
                });
            }

            @Override
            public void sendFrames(String address, List<String> frames, long messageId,
                                   int kind, boolean automatic) {
                outbox.execute(() -> {
                    try {
                        // Frames without a message are set-up texts, tracked as one set.
                        int setupId = messageId < 0
                                ? deliveries.setupFor(address, frames, kind) : -1;
                        List<Modem.Sent> messageParts = new ArrayList<>();
                        for (String f : frames) {
                            int piece = Deliveries.piece(f, setupId);
                            Modem.Sent sent = modem.send(address, f,
                                    Deliveries.wantsReport(messageId, piece));
                            countSent(sent.parts, automatic);
                            // Message frames are reported to deliveries only after all of them
                            // went out, so a failure halfway leaves status 3 and no delivery
                            // entries.
                            if (messageId >= 0) {
                                messageParts.add(sent);
                                continue;
                            }
                            // A negative piece is a set-up frame that Deliveries doesn't track.
                            if (piece >= 0) {
                                deliveries.sent(address, sent, -1, setupId, piece);
                                changed();
                            }
                        }
                        // A message counts as sent once all its frames went out.
                        if (messageId >= 0) {
                            store.setStatus(messageId, DesktopStore.STATUS_SENT);
                            for (Modem.Sent sent : messageParts) {
                                deliveries.sent(address, sent, messageId, -1, -1);
                            }
                        }
                    } catch (IOException e) {
                        // A failed message gets status 3; failed set-up texts are reported to the
                        // engine instead, since there is no message row.
                        if (messageId >= 0) {
                            store.setStatus(messageId, DesktopStore.STATUS_FAILED);
                        } else {
                            engine.onFrameSendFailed(address, kind, -1);
                        }
                    }
                    // Runs after success and failure alike, so the UI refreshes either way.
                    changed();
                });
            }
        };
    }

    /** Engine events shown to the user as log lines and notifications. */
    private Platform.Events events() {
        return new Platform.Events() {
            @Override
            public void messageReceived(String address, String text) {
                games.onText(address, text, false);
                String shown = GameText.shown(text);
                emit("\ud83d\udd12 message from " + nameOf(address)
                        + ": " + shown);
                notifier.show(nameOf(address), shown);
            }

            @Override
            public void listReceived(String address, byte[] text) {
                lists.received(address, text);
            }

            @Override
            public void encryptionRequested(String address) {
                emit(nameOf(address) + " wants to encrypt your chat (accept " + address + ")");
                notifier.show(nameOf(address) + " wants to encrypt your chat",
                        "Open Hibbem to accept.");
            }

            @Override
            public void encryptionOn(String address) {
                emit("encryption is on with " + nameOf(address) + "; compare safety numbers to verify");
            }

            @Override
            public void contactVerified(String address) {
                emit(nameOf(address) + " is verified");
                notifier.show(nameOf(address) + " is verified",
                        "Their phone confirmed this number.");
            }

            @Override
            public void sendFailed(String address, int errorCode) {
                emit("couldn't send the encryption texts to " + nameOf(address));
            }

            @Override
            public void otherVersion(String address) {
                emit(nameOf(address) + " uses a different version of Hibbem; update both");
                notifier.show(
                        nameOf(address) + " uses a different version of Hibbem",
                        "Something from them couldn't be read. Update Hibbem on both devices.");
            }

            @Override
            public void inPersonCodeReceived(String address) {
                emit("in-person code received from " + nameOf(address));
                // No notice unless an in-person verification was started.
                if (!engine.status(address).inPersonStarted) return;
                boolean sharing = engine.inPerson(address).theyShare;
                // A known contact always gets the notice; an unknown number at most every quarter
                // hour.
                if (engine.hasRelationWith(address)) {
                    notifier.show(
                            sharing ? nameOf(address)
                                    + " is setting up encryption with you through another app"
                                    : nameOf(address) + " is verifying in person with you",
                            sharing ? "Their code is here. Open the chat and click Continue: you'll paste what they send there."
                                    : "Their code is here. Open the chat and click Verify in person.");
                } else if (strangerCodeNoticeDue(address)) {
                    notifier.show(
                            sharing ? nameOf(address)
                                    + " wants to set up encryption through another app"
                                    : nameOf(address) + " wants to verify in person",
                            sharing ? "Only go on if you know who this is and you're talking in another app. Open the chat and click the line."
                                    : "Only go on if you're with them right now. Open the chat and click the line.");
                }
            }

            private final Map<String, Long> strangerCodeTold =
                    new java.util.concurrent.ConcurrentHashMap<>();

            /** At most one notice per unknown number per quarter of an hour. */
            private boolean strangerCodeNoticeDue(String address) {
                // Uses the system clock rather than the engine's clock.
                long now = System.currentTimeMillis();
                String key = normalize(address);
                Long last = strangerCodeTold.get(key);
                // Within 15 minutes of the last notice for this number nothing is shown; e.g. a
                // code at 10:00 and another at 10:10 give one notice.
                if (last != null && now - last < 15 * 60 * 1000L) return false;
                // Old entries are dropped on each notice so the map doesn't grow with every
                // number.
                strangerCodeTold.values().removeIf(at -> now - at >= 15 * 60 * 1000L);
                strangerCodeTold.put(key, now);
                return true;
            }

            @Override
            public void automaticTextsWaiting(String address, int sms) {
                emit("Hibbem wants to send " + sms + (sms == 1 ? " text" : " texts")
                        + " to " + nameOf(address)
                        + "; allow or deny it in the conversation");
                notifier.show(
                        "Hibbem wants to send " + sms + (sms == 1 ? " text" : " texts")
                                + " to " + nameOf(address),
                        "Open the conversation to allow or deny.");
            }

            @Override
            public void newerWisp(String address, int major) {
                emit(nameOf(address) + " uses Hibbem " + major
                        + ". A newer version is available at updates.example");
                notifier.show(
                        "A newer version of Hibbem is available",
                        nameOf(address) + " uses Hibbem " + major
                                + ". Download it from updates.example.");
            }

            @Override
            public void messagesChanged() {
                changed();
            }
        };
    }

    /** Engine logging to stderr; info and warnings only with WISP_DEBUG set. */
    private static Platform.Log log() {
        // Read once, when the log is made; changing the variable later has no effect.
        boolean verbose = System.getenv("WISP_DEBUG") != null;
        return new Platform.Log() {
            @Override
            public void info(String message) {
                if (verbose) System.err.println("[wisp] " + message);
            }

            @Override
            public void warn(String message, Throwable cause) {
                if (verbose) {
                    System.err.println("[wisp] warning: " + message
                            + (cause != null ? " (" + cause + ")" : ""));
                }
            }

            @Override
            public void error(String message, Throwable cause) {
                // Errors are printed whether or not WISP_DEBUG is set.
                System.err.println("[wisp] error: " + message
                        + (cause != null ? " (" + cause + ")" : ""));
            }
        };
    }

    /** A single daemon thread, so its tasks run in order. */
    private static ExecutorService daemonThread(String name) {
        // One thread per executor keeps tasks in order; daemon threads don't keep the JVM alive
        // after the main thread ends.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Wait, up to five minutes, until the tasks queued for sending have run. */
    public void flushOutbox() throws Exception {
        // An empty task queued behind everything else: once it has run, every earlier send has run
        // too, because the outbox has a single thread.
        outbox.submit(() -> {}).get(5, TimeUnit.MINUTES);
    }

    @Override
    public void close() throws SQLException {
        // Leave nothing playing.
        music.stop();
        // The timer stops first so maintenance can't queue new work while the executors shut down.
        timer.shutdownNow();
        // The outbox is drained, not interrupted, so queued texts still get up to 30 seconds to
        // leave before the modem closes.
        outbox.shutdown();
        try {
            outbox.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The modem closes before the inbox stops, so no more incoming texts or reports are queued
        // onto an executor that is shutting down.
        modem.close();
        inbox.shutdownNow();
        // The store closes last, after every thread that writes to it has stopped or been told to
        // stop.
        store.close();
    }


}
