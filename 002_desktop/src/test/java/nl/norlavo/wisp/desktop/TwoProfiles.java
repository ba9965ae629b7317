package nl.norlavo.wisp.desktop;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Two profiles texting each other through the test modem in one folder, each opened as the program
 * opens it: its own Config, the secret store Backends picks and WispDesktop's own joins.
 */
final class TwoProfiles implements AutoCloseable {
    static final String A = "+31611111111";
    static final String B = "+31622222222";

    final Path dir;
    final WispDesktop alice;
    final WispDesktop bob;

    /**
     * Both profiles use the one spool folder, and that folder is how their texts reach each other.
     */
    TwoProfiles(Path dir) throws Exception {
        this.dir = dir;
        alice = open(dir, "alice", A);
        bob = open(dir, "bob", B);
    }

    /** A new profile with an identity, started; its name is unique so keyring entries stay apart. */
    static WispDesktop open(Path dir, String name, String number) throws Exception {
        WispDesktop wisp = WispDesktop.open(config(dir, name, number));
        wisp.identity.create();
        wisp.start();
        return wisp;
    }

    static Config config(Path dir, String name, String number) throws Exception {
        // The base-36 nanoTime suffix gives each run its own profile names, so no two runs share a
        // folder or keyring entries.
        String profile = name + Long.toString(System.nanoTime(), 36);
        Config config = new Config(profile, dir.resolve(profile));
        config.set("number", number);
        // The same spool path for every profile; the number set above is this profile's address on
        // it.
        config.set("modem", "spool:" + dir.resolve("spool"));
        return config;
    }

    /** Cli's exchange and accept, until both sides are encrypted. */
    static TwoProfiles encrypted(Path dir) throws Exception {
        TwoProfiles p = new TwoProfiles(dir);
        p.alice.engine.startSmsExchange(B);
        // Bob can accept only once Alice's request has arrived and shows as pending.
        await("the request", () -> p.bob.engine.status(A).requestPending);
        p.bob.engine.acceptRequest(A);
        await("encryption", () -> p.alice.engine.status(B).isEncrypted()
                && p.bob.engine.status(A).isEncrypted());
        return p;
    }

    /** The message with this body in w's chat with the other number, once it is there. */
    static DesktopStore.Message arrived(WispDesktop w, String other, String body) throws Exception {
        await(body, () -> find(w, other, body) != null);
        return find(w, other, body);
    }

    static DesktopStore.Message find(WispDesktop w, String other, String body) {
        // Null while no message has this body; if the body repeats, the first match wins.
        return chat(w, other).stream().filter(m -> body.equals(m.body)).findFirst().orElse(null);
    }

    static List<DesktopStore.Message> chat(WispDesktop w, String other) {
        return w.store.messages(w.sameNumber(other), 1000);
    }

    /** Waits up to 30 s for the condition, which the other profile's texts make true. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms; the label says in the failure what never came.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("Timed out waiting for: " + what);
    }

    @Override
    public void close() throws Exception {
        alice.close();
        bob.close();
    }
}
