/*
 * Keeps one seed in the secret store and derives identity keys from it, caching the keys after the
 * first load. create writes a fresh random 32-byte seed and returns its mnemonic words, restore
 * turns words back into a seed, and words reads the stored seed again. The load, create, restore
 * and words paths zero their local seed bytes once done.
 */
package nl.norlavo.wisp.desktop;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import nl.norlavo.wisp.crypto.Bip39;
import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.InvalidPhraseException;
import nl.norlavo.wisp.engine.Platform;

/** Identity from a seed kept in the desktop's secret store. */
public final class DesktopIdentity implements Platform.Identity {
    private static final String SEED = "seed";

    private final Secrets secrets;
    /**
     * Volatile so a key set on one thread is seen by others; restore clears it so the next load
     * derives keys from the newly written seed.
     */
    private volatile IdentityKeys cached;

    public DesktopIdentity(Secrets secrets) { this.secrets = secrets; }

    @Override public boolean exists() {
        // A read failure counts as no identity here, while create calls stored() directly so the
        // failure stops it instead of letting it overwrite a seed.
        try { return stored(); } catch (IOException e) { return false; }
    }

    /** Whether a seed is kept; a read failure is thrown, so nothing is written over it. */
    private boolean stored() throws IOException {
        return cached != null || secrets.get(SEED) != null;
    }

    @Override public IdentityKeys load() throws IOException {
        IdentityKeys k = cached;
        if (k != null) return k;
        byte[] seed = secrets.get(SEED);
        if (seed == null) throw new IOException("No identity yet");
        // The finally zeroes the seed whether fromSeed returns or throws.
        try { cached = IdentityKeys.fromSeed(seed); return cached; }
        finally { Arrays.fill(seed, (byte) 0); }
    }

    @Override public List<String> create() throws IOException {
        if (stored()) throw new IOException("An identity already exists");
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        try {
            secrets.put(SEED, seed);
            return Bip39.english().toMnemonic(seed);
        } finally { Arrays.fill(seed, (byte) 0); }
    }

    @Override public void restore(List<String> words) throws IOException, InvalidPhraseException {
        byte[] seed = Bip39.english().toEntropy(words);
        try {
            // Only refuses when a seed is already stored and the keys differ, so restoring the
            // same words again passes and a profile with no seed accepts any words.
            if (stored() && !Arrays.equals(IdentityKeys.fromSeed(seed).publicKey(), load().publicKey()))
                throw new IOException("These words are a different identity than this profile's. "
                        + "Its chats and encryption belong to that one: start Hibbem with a new "
                        + "profile (--profile NAME) for these words.");
            secrets.put(SEED, seed);
            cached = null;
        } finally { Arrays.fill(seed, (byte) 0); }
    }

    @Override public List<String> words() throws IOException {
        byte[] seed = secrets.get(SEED);
        if (seed == null) throw new IOException("No identity yet");
        // Words come from the stored seed, not the cached keys, so a missing seed fails even after
        // a load.
        try { return Bip39.english().toMnemonic(seed); }
        finally { Arrays.fill(seed, (byte) 0); }
    }
}
