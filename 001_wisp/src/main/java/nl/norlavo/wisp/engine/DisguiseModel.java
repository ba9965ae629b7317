package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The word model of the disguise: the words it can print, and counts of which
 * word follows which, by trigram, bigram and unigram. It is read from a
 * resource next to this class.
 */
final class DisguiseModel {

    /** The tokens that can follow a context, with their cumulative counts. */
    static final class Dist {

        /** Sorted, so that {@link #indexOf} can find a token rather than
            searching for it. */
        final int[] tokens;

        final long[] cum;

        Dist(int[] tokens, long[] counts){

            this.tokens = tokens;

            cum = new long[counts.length + 1];

            // cum has one more entry than the counts; cum[i] to cum[i+1] is token i's cell.
            for(int i = 0; i < counts.length; i++) cum[i + 1] = cum[i] + counts[i];
        }

        long total(){

            return cum[tokens.length];
        }

        int indexOf(int token){

            int index = Arrays.binarySearch(tokens, token);

            return index >= 0 ? index : -1;
        }

        /**
         * @param target {@code 0 <= target < total}
         * @return the index of the token whose cell holds it
         */
        int at(long target){

            int lo = 0;
            int hi = tokens.length - 1;

            while(lo < hi){

                // Rounding the midpoint up keeps lo = m from looping forever when hi = lo + 1.
                int m = (lo + hi + 1) >>> 1;

                // Finds the last index whose cum is not above the target. Zero counts give empty
                // cells that are never chosen.
                if(cum[m] <= target) lo = m; else hi = m - 1;
            }

            return lo;
        }
    }

    final String[] words;

    final Map<String, Integer> ids = new HashMap<>();

    final Dist unigrams;

    final Dist[] bigrams;

    /** Keyed by the two previous tokens, the first shifted up by 16 bits. */
    final Map<Integer, Dist> trigrams = new HashMap<>();

    private int pos;

    private final byte[] data;

    private static volatile DisguiseModel one;

    private DisguiseModel(byte[] data) throws IOException {

        this.data = data;

        if(data.length == 0 || data[0] != 1)
            throw new IOException("Not a word model of version 1");

        pos = 1;

        int end = pos;

        while(end < data.length && data[end] != 0) end++;

        if(end == data.length) throw new IOException("No end to the word list");

        words = new String(data, pos, end - pos, StandardCharsets.US_ASCII).split("\n", -1);

        for(int i = 0; i < words.length; i++) ids.put(words[i], i);

        pos = end + 1;

        unigrams = dist();

        bigrams = new Dist[words.length];

        int n = varint();
        int token = -1;

        for(int i = 0; i < n; i++){

            // Tokens are stored as gaps minus one, so they come out strictly ascending, which
            // binarySearch needs.
            token += varint() + 1;
            bigrams[token] = dist();
        }

        int contexts = varint();
        int before = -1;

        for(int i = 0; i < contexts; i++){

            before += varint() + 1;

            int inner = varint();
            int last = -1;

            for(int j = 0; j < inner; j++){

                last += varint() + 1;
                // The key is unique only while tokens stay below 65536.
                trigrams.put(before << 16 | last, dist());
            }
        }

        // Every byte has to be used; leftover data makes the model unreadable.
        if(pos != data.length) throw new IOException("Trailing bytes");
    }

    private Dist dist() throws IOException {

        int n = varint();

        int[] tokens = new int[n];
        long[] counts = new long[n];

        int token = -1;

        for(int i = 0; i < n; i++){

            token += varint() + 1;

            if(token >= words.length) throw new IOException("Bad token");

            tokens[i] = token;
        }

        for(int i = 0; i < n; i++) counts[i] = varint();

        return new Dist(tokens, counts);
    }

    private int varint() throws IOException {

        int out = 0;
        int shift = 0;

        while(true){

            if(pos >= data.length) throw new IOException("Cut short");

            int b = data[pos++] & 0xFF;

            out |= (b & 127) << shift;

            if((b & 128) == 0) return out;

            shift += 7;

            // At most five bytes, or 35 bits; high bits past 32 are lost in the shift.
            if(shift > 28) throw new IOException("Varint too long");
        }
    }

    /** The context at the start of a sentence. */
    static final int START = 0;

    Dist next(int before, int last){

        // The longest context with counts wins: trigram, then bigram, then unigram.
        Dist trigram = trigrams.get(before << 16 | last);

        if(trigram != null) return trigram;

        Dist bigram = bigrams[last];

        return bigram != null ? bigram : unigrams;
    }

    boolean ends(int token){

        String word = words[token];

        return word.equals(".") || word.equals("?") || word.equals("!");
    }

    static DisguiseModel one(){

        // The volatile read makes a model built by another thread visible; it is built only once,
        // under the lock.
        DisguiseModel m = one;

        if(m == null){

            synchronized(DisguiseModel.class){

                if(one == null) one = read("words1.bin");

                m = one;
            }
        }

        return m;
    }

    /** Read a resource next to this class.

        @throws IOException when it is missing or cannot be read */
    static byte[] resource(String name) throws IOException {

        try(InputStream in = DisguiseModel.class.getResourceAsStream(name)){

            if(in == null) throw new IOException("Missing " + name);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;

            while((n = in.read(buf)) > 0) out.write(buf, 0, n);

            return out.toByteArray();
        }
    }

    private static DisguiseModel read(String name){

        try {

            return new DisguiseModel(resource(name));

        } catch(IOException e){

            throw new IllegalStateException("The word model can't be read", e);
        }
    }
}
