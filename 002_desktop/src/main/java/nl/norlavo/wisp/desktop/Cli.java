/*
 * Parses the command-line arguments and runs one command. Settings commands (set, check-number,
 * ports, help) need only a Config. Every other command opens a WispDesktop, which is closed when
 * the command ends. The run command starts the engine and prints events as they arrive, then reads
 * one command per line from standard input, passing each line through parse and then command.
 * status records what it displayed in SHOWN, so a later verify marks exactly that safety number.
 * Any exception that escapes becomes a one-line message and exit status 1.
 */
package nl.norlavo.wisp.desktop;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.crypto.BackupException;
import nl.norlavo.wisp.crypto.Bip39;
import nl.norlavo.wisp.crypto.SafetyNumber;
import nl.norlavo.wisp.desktop.at.PortFinder;
import nl.norlavo.wisp.engine.ChatView;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.ExchangeException;
import nl.norlavo.wisp.engine.ExchangeMessages;
import nl.norlavo.wisp.engine.NumberRules;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.PendingAutomatic;
import nl.norlavo.wisp.engine.WispEngine;

// The command line for the desktop version.
public final class Cli {
    // Always UTF-8, regardless of the locale default.
    private static final PrintStream OUT = new PrintStream(
            new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    // The status last shown per number, so verify marks the safety number the user saw.
    private static final Map<String, ContactStatus> SHOWN = new HashMap<>();

    /**
     * Only static members; no instances are made.
     */
    private Cli() {}

    public static void main(String[] args) {
        try {
            runCommand(args);
        } catch (Exception e) {
            // A clean message instead of a Java stack trace; the trace only
            // with WISP_DEBUG set.
            OUT.println("Hibbem: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (System.getenv("WISP_DEBUG") != null) e.printStackTrace();
            // The stack trace, when printed, goes to standard error, and exit status 1 lets
            // scripts detect the failure.
            System.exit(1);
        }
    }

    /**
     * Commands fall into two groups. The first switch returns from each case it handles and needs
     * only the settings. Anything else reaches the second switch, which opens the desktop, so an
     * unknown command also opens it before printing usage.
     */
    private static void runCommand(String[] args) throws Exception {
        // --profile NAME selects the identity and database (default:
        // "default"), so several identities can run on one computer.
        String profile = "default";
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        // --profile is recognised only as the very first argument and only with a value after it.
        // A lone "--profile" stays as the command and ends in usage.
        if (rest.size() >= 2 && rest.get(0).equals("--profile")) {
            profile = rest.get(1);
            // Drops the two profile arguments so that rest.get(0) is the command either way; for
            // example, "--profile work run" leaves ["run"].
            rest = rest.subList(2, rest.size());
        }
        String command = rest.isEmpty() ? "help" : rest.get(0);

        // Built before any command, so every command, help included, creates the profile directory
        // and restricts it. A profile name other than 1 to 40 letters, digits, underscores or
        // hyphens throws here, and main reports it.
        Config config = new Config(profile);
        switch (command) {
            case "set" -> {
                // Stores one of the known settings.
                if (rest.size() != 3 || !Arrays.asList("number", "country",
                        "modem", "ask_automatic", "numbers_rule",
                        "numbers_custom", "block_short_codes",
                        "allow_sms_exchange").contains(rest.get(1))) {
                    usage();
                    return;
                }
                // numbers_rule is checked against its four values here and numbers_custom below;
                // the other keys are stored without any check of their value.
                if (rest.get(1).equals("numbers_rule")
                        && !Arrays.asList("all", "nl_mobile", "nl", "custom")
                        .contains(rest.get(2))) {
                    OUT.println("numbers_rule is one of: all, nl_mobile, nl, custom");
                    return;
                }
                if (rest.get(1).equals("numbers_custom")) {
                    // A non-null result is the message to show, and the setting is then not
                    // written.
                    String error = NumberRules.validate(rest.get(2));
                    if (error != null) {
                        OUT.println(error);
                        return;
                    }
                }
                // Config.set rewrites the whole properties file and limits it to the owner where
                // POSIX permissions exist.
                config.set(rest.get(1), rest.get(2));
                OUT.println(rest.get(1) + " = " + rest.get(2));
                return;
            }
            case "check-number" -> {
                if (rest.size() != 2) { usage(); return; }
                // Falls back to rule "all" and an empty custom pattern when nothing has been set.
                String pattern = NumberRules.pattern(
                        config.get("numbers_rule", "all"),
                        config.get("numbers_custom", ""));
                // Both tests must pass: the number has to count as a real phone number and match
                // the configured pattern.
                boolean ok = WispEngine.isRealPhoneNumber(rest.get(1))
                        && NumberRules.matches(pattern, rest.get(1));
                OUT.println(rest.get(1) + ": " + (ok ? "allowed" : "not allowed")
                        + " for automatic texts and encryption");
                return;
            }
            case "ports" -> {
                OUT.println("Looking for your modem's AT port…");
                // The listed ports go to find. An empty result prints the Device Manager hint.
                // pick may return null, so the setup hint only appears when it chose a result.
                List<PortFinder.Result> found = PortFinder.find(PortFinder.list());
                if (found.isEmpty()) {
                    OUT.println("No modem answered. On Windows, check Device Manager → Ports (COM & LPT).");
                }
                for (PortFinder.Result r : found) OUT.println("  " + r);
                PortFinder.Result best = PortFinder.pick(found);
                if (best != null) {
                    // Printed in the at:PORT form that set modem takes, as shown in usage.
                    OUT.println("Use it with: wisp-cli set modem at:" + best.port.port);
                }
                return;
            }
            case "help", "--help" -> { usage(); return; }
            default -> {}
        }

        // Try-with-resources closes the desktop on every path, including the early returns and
        // exceptions inside the switch.
        try (WispDesktop wisp = WispDesktop.open(config)) {
            switch (command) {
                case "init" -> {
                    // init refuses to replace an identity that already exists in this profile.
                    if (wisp.identity.exists()) {
                        OUT.println("There's already an identity in this profile.");
                        return;
                    }
                    // The recovery words are printed here; the words command prints none.
                    List<String> words = wisp.identity.create();
                    OUT.println("Your identity is created. Write down these 24 words and keep them safe;");
                    OUT.println("they're the only way to restore it:\n");
                    printWords(words);
                }
                case "restore" -> {
                    OUT.println("Type or paste your 24 words, then press Enter:");
                    // Reads only the first line of standard input. End of input gives null, which
                    // becomes an empty string before splitting.
                    String line = new java.io.BufferedReader(
                            new java.io.InputStreamReader(System.in,
                                    java.nio.charset.StandardCharsets.UTF_8)).readLine();
                    wisp.identity.restore(Bip39.split(line == null ? "" : line));
                    OUT.println("Identity restored.");
                }
                case "words" -> {
                    OUT.println("Your 24 words aren't shown again on a computer. On your phone: Your identity →");
                    OUT.println("Show recovery phrase (it shows them 24 hours after you ask).");
                }
                case "backup" -> {
                    // Without a FILE argument, the name comes from Backups.fileName for today's
                    // local date and is relative to the working directory. Files.write truncates
                    // an existing file by default, so a file already at that path is replaced.
                    Path file = Path.of(rest.size() > 1 ? rest.get(1)
                            : Backups.fileName(java.time.LocalDate.now()));
                    Files.write(file, wisp.backups.create());
                    OUT.println("Backup saved to " + file
                            + ". Keep your 24 words separate from this file.");
                }
                case "restore-backup" -> {
                    // Also accepts a backup made on the phone.
                    if (rest.size() < 2) { usage(); return; }
                    // Only BackupException gets an explanation here. Read errors and other
                    // exceptions reach main and end with status 1.
                    try {
                        Backups.Summary s = wisp.backups.restore(
                                Files.readAllBytes(Path.of(rest.get(1))));
                        OUT.println("Restored: " + s.contacts + " contacts, "
                                + s.messages + " encrypted messages.");
                        OUT.println("Next: set up encryption again with each contact"
                                + " (wisp run, then exchange NUMBER).");
                    } catch (BackupException e) {
                        OUT.println(Backups.explain(e));
                    }
                }
                // The only command that keeps running; it returns once input ends or on quit.
                case "run" -> run(wisp);
                default -> usage();
            }
        }
    }

    /**
     * Needs an identity: without one it prints a hint and returns before starting the engine.
     * Otherwise it loops over input lines until end of input or until command returns false for
     * quit or exit. Errors from a single command are printed and the loop continues.
     */
    private static void run(WispDesktop wisp) throws Exception {
        if (!wisp.identity.exists()) {
            OUT.println("No identity yet. Run \"wisp init\" (new) or \"wisp restore\" (from 24 words) first.");
            return;
        }
        // Events are printed as they arrive.
        wisp.onEvent(event -> OUT.println("\n» " + event));
        // The listener is registered before start, so the printer is already in place when the
        // engine begins running.
        wisp.start();
        OUT.println("Hibbem is running (" + wisp.modemDescription() + "). Type \"help\" for commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Surrounding spaces are trimmed and blank lines skipped, so parse always sees a
            // non-empty command word.
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                // ExchangeException is shown with its readable reason. Any other exception, such
                // as a missing argument from need or a non-numeric ID in allow, prints its
                // message.
                if (!command(wisp, parse(wisp, line))) break;
            } catch (ExchangeException e) {
                OUT.println("Couldn't do that: " + explain(e.reason));
            } catch (Exception e) {
                OUT.println("Error: " + e.getMessage());
            }
        }
        OUT.println("Finishing sends…");
        // Reached both after quit and at end of input, so queued texts are flushed before
        // runCommand's try-with-resources closes the desktop.
        wisp.flushOutbox();
    }

    // A saved name may stand in for the number, except in name, allow and
    // deny: "send NAME hello" works like "send NUMBER hello".
    private static String[] parse(WispDesktop wisp, String line) {
        // Splits off the command word. For example, "send Ann hello there" gives cmd "send" and
        // rest "Ann hello there", and a bare "chats" returns just {"chats"}.
        String[] head = line.split("\\s+", 2);
        String cmd = head[0];
        String rest = head.length > 1 ? head[1].trim() : "";
        if (rest.isEmpty()) return new String[]{cmd};
        String[] p;
        // send and name split once more so the text or the name keeps its spaces. Only send
        // resolves the first word; name stores the raw number. Trace: "send Ann hi you" becomes
        // {"send", resolve("Ann"), "hi you"}.
        if (cmd.equals("send") || cmd.equals("name")) {
            String[] q = rest.split("\\s+", 2);
            String who = cmd.equals("send") ? resolve(wisp, q[0]) : q[0];
            p = q.length > 1 ? new String[]{cmd, who, q[1]} : new String[]{cmd, who};
        } else if (cmd.equals("allow") || cmd.equals("deny")) {
            // The ID is passed whole and parsed as a long in command.
            p = new String[]{cmd, rest};
        } else {
            // All other commands treat the whole rest as one name or number, so a saved name with
            // spaces works here, as in "status Ann Smith".
            p = new String[]{cmd, resolve(wisp, rest)};
        }
        return p;
    }

    /**
     * Returns the first stored number, in the map's iteration order, whose saved name equals who
     * ignoring case. Without a match who comes back unchanged, so plain numbers pass through.
     */
    private static String resolve(WispDesktop wisp, String who) {
        for (var e : wisp.store.names().entrySet()) {
            if (e.getValue().equalsIgnoreCase(who)) return e.getKey();
        }
        return who;
    }

    /**
     * Returns false only for quit and exit; every other case returns true so the loop in run goes
     * on.
     */
    private static boolean command(WispDesktop wisp, String[] p) throws Exception {
        switch (p[0]) {
            case "send" -> {
                // Needs the command, the number and the text; a send without text throws here.
                need(p, 3);
                // A false result from send is reported as the short-code block, with the setting
                // that controls it.
                OUT.println(wisp.send(p[1], p[2]) ? "Queued."
                        : "Not sent: texts to short codes are blocked (wisp-cli set block_short_codes false).");
            }
            case "exchange" -> {
                need(p, 2);
                wisp.engine.startSmsExchange(p[1]);
                OUT.println("Request sent. Encryption starts when their phone accepts.");
            }
            case "accept" -> {
                need(p, 2);
                wisp.engine.acceptRequest(p[1]);
                OUT.println("Accepted; answer sent.");
            }
            case "decline" -> {
                need(p, 2);
                wisp.engine.declineRequest(p[1]);
                OUT.println("Declined.");
            }
            case "status" -> {
                need(p, 2);
                status(wisp, p[1]);
            }
            case "verify" -> {
                need(p, 2);
                // Marks the safety number that status last showed, so a key that changed since
                // the user compared is not marked.
                ContactStatus seen = SHOWN.get(p[1]);
                // Looks up the argument exactly as parse produced it, which is the key status
                // stored. Without an earlier status for that key, or with a status that had no
                // safety number, nothing is marked.
                if (seen == null || seen.safetyNumber == null) {
                    OUT.println("Not marked: compare the safety number from status NUMBER first.");
                } else if (wisp.engine.markVerified(p[1], seen.safetyNumber)) {
                    OUT.println("Marked verified.");
                } else {
                    OUT.println("Not marked: there is no encrypted contact for that number.");
                }
            }
            case "theirs" -> {
                need(p, 2);
                // Only a number the engine reports as some contact's other number can be
                // confirmed.
                if (wisp.engine.status(p[1]).otherNumber == null) {
                    OUT.println("That number isn't a contact's other number.");
                } else {
                    wisp.engine.confirmOtherNumber(p[1]);
                    OUT.println("Confirmed: replies to it are encrypted now.");
                }
            }
            case "forget" -> {
                need(p, 2);
                wisp.engine.forgetOtherNumber(p[1]);
                OUT.println("Unlinked.");
            }
            case "name" -> {
                need(p, 3);
                // The name is stored under the normalized number, and the name text keeps any
                // spaces it had.
                wisp.store.setName(wisp.normalize(p[1]), p[2]);
                OUT.println("Saved.");
            }
            case "chats" -> chats(wisp);
            case "stats" -> {
                // Texts sent in total, and how many of them automatically.
                long[] c = wisp.sentCounts();
                OUT.println("Texts sent by Hibbem: " + c[0] + " (" + c[1]
                        + " automatic). Ask before automatic texts: "
                        + (wisp.askBeforeAutomaticTexts() ? "on" : "off")
                        + " (wisp-cli set ask_automatic true|false)");
            }
            case "allow", "deny" -> {
                need(p, 2);
                // A non-numeric ID throws NumberFormatException, which run prints as an error.
                if (p[0].equals("allow")) wisp.engine.approveAutomatic(Long.parseLong(p[1].trim()));
                else wisp.engine.denyAutomatic(Long.parseLong(p[1].trim()));
                OUT.println(p[0].equals("allow") ? "Sent." : "Dropped.");
            }
            case "show" -> {
                need(p, 2);
                show(wisp, p[1]);
            }
            case "quit", "exit" -> { return false; }
            // In-run commands only; the command-line commands are listed in usage.
            case "help" -> OUT.println("  (NUMBER may be a saved name; in send and name without spaces)\n"
                    + "  send NUMBER TEXT      send a text (encrypted when set up)\n"
                    + "  exchange NUMBER       set up encryption over SMS (about 12 texts)\n"
                    + "  accept NUMBER         accept their request (about 11 texts)\n"
                    + "  decline NUMBER        decline their request\n"
                    + "  status NUMBER         encryption status and safety number\n"
                    + "  verify NUMBER         after comparing safety numbers: mark verified\n"
                    + "  theirs NUMBER         a contact's other number is really theirs: encrypt replies\n"
                    + "  forget NUMBER         unlink a contact's other number\n"
                    + "  chats                 conversations\n"
                    + "  show NUMBER           last messages with NUMBER\n"
                    + "  name NUMBER NAME      remember a name\n"
                    + "  stats                 texts sent by Hibbem\n"
                    + "  allow ID / deny ID    approve an automatic text (see status)\n"
                    + "  quit");
            default -> OUT.println("Unknown command; type \"help\".");
        }
        return true;
    }

    /**
     * Prints, in order: the state label, notes about other numbers, a pending re-setup request,
     * automatic texts waiting for approval, and the safety number. The label switch has no
     * default, so a new label value needs a case here or this no longer compiles.
     */
    private static void status(WispDesktop wisp, String number) {
        ContactStatus st = wisp.engine.status(number);
        // Stored before printing, so verify marks what this call displays; calling status again
        // replaces the stored status.
        SHOWN.put(number, st);
        String state = switch (ChatView.of(st, wisp.engine.pendingAutomatic(number)).label) {
            case ENCRYPTED -> "encrypted, not verified";
            case ENCRYPTED_VERIFIED -> "encrypted and verified";
            case WAITING -> "waiting for them to accept";
            case REQUEST -> "they want to encrypt (wisp-cli accept NUMBER)";
            case RECONNECT -> "encryption needs to be set up again";
            case CONTINUE -> "continue after your restore (one text each way)";
            case OTHER_NUMBER -> "encrypted texts from "
                    + wisp.nameOf(st.otherNumber.contact)
                    + "'s encryption; replies aren't encrypted";
            case NOT_ENCRYPTED -> "not encrypted";
        };
        OUT.println(wisp.nameOf(number) + ": " + state + (st.keyChanged ? " — SAFETY NUMBER CHANGED" : ""));
        // An unconfirmed other number may also be someone forwarding the
        // contact's texts.
        if (st.otherNumber != null && !st.otherNumber.confirmed()) {
            OUT.println(wisp.nameOf(st.otherNumber.contact)
                    + ", or someone forwarding their texts (who can't read them),"
                    + " texted you from this number. Check with them in person"
                    + " that it's theirs, then: wisp-cli theirs " + number);
        } else if (st.otherNumber != null) {
            OUT.println("Other number of " + wisp.nameOf(st.otherNumber.contact)
                    + ", confirmed by you.");
        }
        // Other numbers linked to this contact.
        for (OtherNumber o : wisp.engine.otherNumbers(number)) {
            OUT.println("Also texts from " + o.address
                    + (o.confirmed() ? "" : " (not confirmed)"));
        }
        // Shown only for a known contact with a request pending; requestFromNewIdentity selects
        // the stronger warning.
        if (st.requestPending && st.knownContact) {
            OUT.println(st.requestFromNewIdentity
                    ? "They set up again WITH A DIFFERENT IDENTITY. Only accept if you're sure: wisp-cli accept " + number
                    : "They set up again (same identity, new phone or restore): wisp-cli accept " + number);
        }
        // Automatic texts waiting for approval, by ID.
        for (PendingAutomatic a : wisp.engine.pendingAutomatic(number)) {
            OUT.println("Waiting for approval #" + a.id + ": " + a.sms
                    + " text(s) to " + a.purpose()
                    + "  (allow " + a.id + " / deny " + a.id + ")");
        }
        if (st.safetyNumber != null) {
            OUT.println("Safety number (compare with their phone):");
            // The formatted safety number is split at newlines and each line is indented.
            for (String l : SafetyNumber.formatted(st.safetyNumber).split("\n")) OUT.println("  " + l);
        }
    }

    /**
     * Prints one line per address with its latest message: the name padded to 20 characters,
     * day-month and time in the default time zone, a lock when encrypted, and a preview.
     */
    private static void chats(WispDesktop wisp) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM HH:mm");
        Map<String, DesktopStore.Message> latest = wisp.store.latestPerAddress();
        if (latest.isEmpty()) OUT.println("No conversations yet.");
        for (DesktopStore.Message m : latest.values()) {
            OUT.printf("  %-20s %s  %s%s%n", wisp.nameOf(m.address),
                    f.format(new Date(m.date)), m.encrypted ? "🔒 " : "", preview(m.body));
        }
    }

    private static void show(WispDesktop wisp, String number) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM HH:mm");
        // Selects the messages by sameNumber of the normalized input and passes 20 as the count.
        List<DesktopStore.Message> msgs = wisp.store.messages(wisp.sameNumber(wisp.normalize(number)), 20);
        if (msgs.isEmpty()) OUT.println("No messages.");
        for (DesktopStore.Message m : msgs) {
            // The checks run in order. STATUS_SENT shows a single tick only on outgoing messages,
            // and any other combination shows nothing.
            String status = m.status == DesktopStore.STATUS_FAILED ? " (not sent)"
                    : m.status == DesktopStore.STATUS_SENDING ? " (sending…)"
                    : m.status == DesktopStore.STATUS_NOT_DELIVERED ? " (not delivered)"
                    : m.status == DesktopStore.STATUS_DELIVERED ? " ✓✓"
                    : m.status == DesktopStore.STATUS_SENT && m.outgoing ? " ✓" : "";
            OUT.printf("  %s %s %s%s%s%n", f.format(new Date(m.date)), m.outgoing ? "→" : "←",
                    m.encrypted ? "🔒 " : "", m.body, status);
        }
        // Marked read after printing, using the same selection as the fetch.
        wisp.store.markRead(wisp.sameNumber(wisp.normalize(number)));
    }

    /**
     * Newlines become spaces. Anything longer than 50 characters is cut to its first 49 plus an
     * ellipsis, so a 60-character body shows 49 characters then "…", and the result never exceeds
     * 50.
     */
    private static String preview(String body) {
        if (body == null) return "";
        String one = body.replace('\n', ' ');
        return one.length() > 50 ? one.substring(0, 49) + "…" : one;
    }

    /**
     * n counts the command word too, so need(p, 2) means one argument. Since run trims each line,
     * "status " alone gives length 1 and throws.
     */
    private static void need(String[] p, int n) {
        if (p.length < n) throw new IllegalArgumentException("Missing argument; type \"help\"");
    }

    /**
     * Adds the init hint only when the reason is NO_IDENTITY.
     */
    private static String explain(ExchangeException.Reason reason) {
        String text = ExchangeMessages.english(reason);
        return reason == ExchangeException.Reason.NO_IDENTITY
                ? text + " (wisp-cli init)" : text;
    }

    /**
     * A newline follows every fourth word (i % 4 == 3), so 24 words make six rows. The final
     * println ends a last row shorter than four words, or adds a blank line after a full one.
     */
    private static void printWords(List<String> words) {
        for (int i = 0; i < words.size(); i++) {
            OUT.printf("  %2d. %-10s%s", i + 1, words.get(i), (i % 4 == 3) ? "\n" : "");
        }
        OUT.println();
    }

    /**
     * Printed for help, for an unknown command on the command line, and for a bad set or a missing
     * argument.
     */
    private static void usage() {
        OUT.println("""
                Hibbem desktop, command line

                  wisp init                     create your identity (24 words)
                  wisp restore                  restore from 24 words
                  wisp backup [FILE]            encrypted backup (contacts, encrypted messages)
                  wisp restore-backup FILE      put a backup back (also one made on the phone)
                  wisp set number +316...       your own number
                  wisp set country 31           country calling code, for numbers like 06...
                  wisp set modem at:COM5        modem by AT commands (Windows; or at:/dev/ttyUSB2)
                  wisp set modem spool:/tmp/x   test modem (Linux default: modemmanager)
                  wisp ports                    find modems answering on serial ports
                  wisp set numbers_rule nl_mobile   allowed numbers: all | nl_mobile | nl | custom
                  wisp set numbers_custom 'REGEX'   the custom pattern (whole number, spaces ignored)
                  wisp check-number NUMBER      is it allowed?
                  wisp set block_short_codes true   never text short codes or named senders
                  wisp set allow_sms_exchange false only set up in person (on by default here)
                  wisp run                      receive texts and type commands

                  --profile NAME before the command uses a separate identity and database.""");
    }
}
