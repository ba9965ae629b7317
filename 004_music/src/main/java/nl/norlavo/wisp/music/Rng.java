package nl.norlavo.wisp.music;

/**
 * Deterministic random source (splitmix64): the same seed always gives the same sequence.
 */
final class Rng {

    private long state;

    Rng(long seed) {
        this.state = seed;
    }

    long nextLong() {
        // Adds the fixed increment to the state first, so a seed of zero still gives a varied
        // sequence.
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound " + bound);
        // Unsigned remainder keeps the result in [0, bound) even when the long is negative.
        return (int) Long.remainderUnsigned(nextLong(), bound);
    }

    /** uniform in [min, max] */
    int between(int min, int max) {
        // max must not be below min; otherwise the bound is zero or less and nextInt throws.
        return min + nextInt(max - min + 1);
    }

    /** true with probability {@code percent} / 100 */
    boolean chance(int percent) {
        return nextInt(100) < percent;
    }

    <T> T pick(T[] options) {
        // An empty array makes the bound zero, and nextInt throws.
        return options[nextInt(options.length)];
    }

    int pick(int[] options) {
        return options[nextInt(options.length)];
    }
}
