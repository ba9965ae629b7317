/*
 * Tests KeyringSecrets against a live Secret Service. It checks that values stay apart per
 * profile, that an identity's seed survives a read that fails, and that an unreachable bus is
 * reported as an IOException. The last test starts a child JVM that runs main with a bus address
 * that cannot be reached, then inspects what the child printed.
 */
package nl.norlavo.wisp.desktop.linux;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import nl.norlavo.wisp.crypto.Bip39;
import nl.norlavo.wisp.desktop.DesktopIdentity;
import nl.norlavo.wisp.desktop.Secrets;

/** Against the Secret Service of a D-Bus session: run inside stubs/desktop-session.sh. */
class KeyringSecretsTest {

    // Profiles of their own, so a run never meets the secrets of an earlier one or of the app.
    private final String run = "test-" + System.nanoTime();

    @Test
    void putGetDeleteKeepProfilesApart() throws Exception {
        // Two profiles of the same run; the value stored under b must survive everything done to
        // a.
        var a = new KeyringSecrets(run + "-a");
        var b = new KeyringSecrets(run + "-b");
        assertNull(a.get("seed"));
        byte[] key = {0, 1, (byte) 255, 10};
        // The second put replaces the first under the same name, so get returns key, including its
        // bytes 0 and 255.
        a.put("seed", new byte[] {9});
        a.put("seed", key);
        b.put("seed", new byte[] {7});
        assertArrayEquals(key, a.get("seed"));
        assertArrayEquals(new byte[] {7}, b.get("seed"));
        // A name never put reads as null, not as an error.
        assertNull(a.get("data-key"));

        a.delete("seed");
        assertNull(a.get("seed"));
        // Deleting a name that is already gone must not throw.
        a.delete("seed");
        assertArrayEquals(new byte[] {7}, b.get("seed"));
        // Removes what the run stored, so the keyring keeps nothing after the test.
        b.delete("seed");
    }

    @Test
    void anIdentityIsNeverWrittenOverWhenItsSeedCannotBeRead() throws Exception {
        var keyring = new KeyringSecrets(run + "-c");
        // A one-element array, so the anonymous Secrets can see a flag the test flips after the
        // identity is created.
        boolean[] failing = {false};
        var identity = new DesktopIdentity(new Secrets() {
            @Override public byte[] get(String name) throws IOException {
                if (failing[0]) throw new IOException("secret-tool lookup failed");
                return keyring.get(name);
            }
            @Override public void put(String name, byte[] value) throws IOException { keyring.put(name, value); }
            @Override public void delete(String name) throws IOException { keyring.delete(name); }
        });
        // Runs while reads still work and stores a seed in the keyring.
        identity.create();
        byte[] seed = keyring.get("seed");
        failing[0] = true;
        // With every lookup failing, both create and restore must throw, and the seed read back
        // directly must be unchanged.
        assertThrows(IOException.class, identity::create);
        assertThrows(IOException.class, () -> identity.restore(Bip39.english().toMnemonic(new byte[32])));
        assertArrayEquals(seed, keyring.get("seed"));
        keyring.delete("seed");
    }

    /**
     * The child's output must start with the IOException text rather than print null as if the
     * secret were absent.
     */
    @Test
    void aKeyringThatCannotBeReachedIsAnErrorNotAnAbsentSecret() throws Exception {
        // A JVM of its own, since the bus address can only be changed for a new process.
        var cp = Path.of(KeyringSecretsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + ":" + Path.of(KeyringSecrets.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Runs this class's main on a classpath joining the locations of the test classes and of
        // KeyringSecrets, with stderr merged into stdout.
        var pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, KeyringSecretsTest.class.getName()).redirectErrorStream(true);
        // A socket path that does not exist, so secret-tool in the child cannot reach any bus.
        pb.environment().put("DBUS_SESSION_BUS_ADDRESS", "unix:path=/nonexistent");
        var p = pb.start();
        // Reads the output to its end before waitFor, so a full pipe cannot stall the child.
        var out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertTrue(out.startsWith("java.io.IOException: secret-tool lookup failed: "), out);
    }

    /** The child of the test above: prints what get gave or threw. */
    public static void main(String[] args) {
        // Prints what get returned, or the exception's toString, which begins with its class name
        // and so matches the prefix the parent checks.
        try {
            System.out.print(new KeyringSecrets("test").get("seed"));
        } catch (Exception e) {
            System.out.print(e);
        }
    }
}
