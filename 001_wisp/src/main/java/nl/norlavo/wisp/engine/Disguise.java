package nl.norlavo.wisp.engine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;

/**
 * Hides a sealed message body in SMS bodies that read as ordinary English.
 *
 * The ciphertext is cut into pieces, and each piece is turned into words by
 * arithmetic decoding against a word model; reading a text back runs the same
 * arithmetic the other way and checks the result.
 */
public final class Disguise {

    public static final int MAX_PIECES = 64;

    /** The most characters a text may have. */
    public static final int SMS_CHARS = 160;

    /** The most ciphertext bytes one piece can carry. */
    static final int MAX_DATA = 60;

    /** The most ciphertext bytes tried in one text. */
    private static final int TRY_FROM = 26;

    /** Ciphertext bytes per text, for the estimate. */
    static final double BYTES_PER_TEXT = 16.0;

    private static final byte[] LABEL_CHECK = "wisp-disguise-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LABEL_MASK  = "wisp-disguise-mask-v1".getBytes(StandardCharsets.UTF_8);

    // A word, with at most one apostrophe inside it, then any punctuation.
    private static final Pattern CHUNK =
        Pattern.compile("([A-Za-z]+(?:'[A-Za-z]+)?)([,.?!]*)");

    /** The largest ciphertext {@link #fits} accepts. */
    public static final int MAX_CIPHERTEXT = 600;

    /** Mask bytes tried for each text. */
    private static final int TRIES = 32;

    /** Size of the sealed ciphertext for content of this many bytes. */
    public static int ciphertextBytes(int content){

        // One byte more than the content plus 52 bytes of sealing overhead; 547 bytes of content
        // gives 600, the MAX_CIPHERTEXT limit.
        return content + 1 + 52;
    }

    /** What actually gets sealed: the text content, or its compressed form
        when that is shorter.

        @param compress whether compression may be tried
        @return the packed text content
        */
    public static byte[] textContent(String text, boolean compress){

        byte[] plain = Sealed.textContent(text);

        // Text over 4096 UTF-8 bytes is never compressed.
        if(!compress || text.getBytes(StandardCharsets.UTF_8).length > TextCompression.MAX_BYTES)
            return plain;

        TextModel model = TextModel.one();

        byte[] content = TextCompression.compress(model, text);

        byte[] packed = new byte[1 + content.length];

        // The model number goes first so the receiver knows which model to decompress with.
        packed[0] = (byte) model.number;

        System.arraycopy(content, 0, packed, 1, content.length);

        byte[] wrapped = new Attachment(Attachment.KIND_TEXT, packed).serialize();

        // On equal length the plain form is kept.
        return wrapped.length < plain.length ? wrapped : plain;
    }

    /** Whether a text is small enough to be hidden. */
    public static boolean fits(String text, boolean compress){

        return ciphertextBytes(textContent(text, compress).length) <= MAX_CIPHERTEXT;
    }

    /** Roughly how many texts a message will need. */
    public static int estimateTexts(String text, boolean compress){

        // An estimate only: hide packs up to TRY_FROM bytes per text, not a fixed 16.
        return (int) Math.ceil(ciphertextBytes(textContent(text, compress).length)
            / BYTES_PER_TEXT);
    }

    /** Hide the ciphertext in as many SMS bodies as it needs, none longer
        than {@link #SMS_CHARS}.

        @param ciphertext the sealed message
        @param rng randomness for the set id and the mask bytes
        @return the SMS bodies, in order
        */
    public static List<String> hide(byte[] ciphertext, SecureRandom rng){

        DisguiseModel model = DisguiseModel.one();

        // Every piece of one message shares this id, so join can collect a set.
        int setId = rng.nextInt(256);

        // Prefer a mask byte no earlier piece used, while any is left.
        Set<Integer> usedByte = new HashSet<>();

        List<String> out = new ArrayList<>();

        int pos = 0;

        while(true){

            if(out.size() == MAX_PIECES)
                throw new IllegalArgumentException("Too long to disguise");

            int remaining = ciphertext.length - pos;

            int r = 0;
            String text = null;
            int taken = 0;

            // Try several mask bytes, keeping the one that carries the most
            // bytes in a single text.
            for(int i = 0; i < Disguise.TRIES && taken < Math.min(remaining, Disguise.TRY_FROM); i++){

                int b;

                // After all 256 bytes are used, repeats are allowed so the loop still ends.
                do {
                    b = rng.nextInt(256);

                } while(usedByte.contains(b) && usedByte.size() < 256);

                // Lengths only go down to one above the best so far, so a later mask byte is only
                // kept when it carries more.
                for(int len = Math.min(remaining, Disguise.TRY_FROM); len > taken; len--){

                    byte[] data = Arrays.copyOfRange(ciphertext, pos, pos + len);

                    String candidate = encode(model,
                        piece(b, setId, out.size(), len == remaining, data),
                        Disguise.SMS_CHARS);

                    if(candidate != null){ text = candidate; taken = len; r = b; }
                }
            }

            if(text == null)
                throw new IllegalStateException("No piece fits a text");

            usedByte.add(r);
            out.add(text);
            pos += taken;

            if(pos == ciphertext.length) return out;
        }
    }

    /** Lay out and mask one piece: the mask byte, then under the mask a
        length byte (0x40 with the length below it), the set id, the index
        with the last flag in its top bit, the data and a check byte. */
    static byte[] piece(int r, int set, int index, boolean last, byte[] data){

        // The index has to fit below bit 7, which holds the last flag, and the length byte has six
        // bits. 3 + MAX_DATA = 63 is the most it can hold.
        if(data.length > MAX_DATA || index >= MAX_PIECES)
            throw new IllegalArgumentException("Piece too big");

        byte[] plain = new byte[4 + data.length];

        // 0x40 in the top two bits marks a piece; reveal rejects any other pattern. The low six
        // bits hold the length of everything after it except the check byte.
        plain[0] = (byte) (0x40 | (3 + data.length));
        plain[1] = (byte) set;
        plain[2] = (byte) ((last ? 128 : 0) | index);

        System.arraycopy(data, 0, plain, 3, data.length);

        // The check byte covers the mask byte and the unmasked layout, so a wrong mask byte or
        // changed data fails it.
        plain[plain.length - 1] = check(r, plain, plain.length - 1);

        byte[] mask = mask(r, plain.length);

        byte[] out = new byte[1 + plain.length];

        // The mask byte stays in clear, since reveal needs it before it can unmask anything.
        out[0] = (byte) r;

        for(int i = 0; i < plain.length; i++)
            out[1 + i] = (byte) (plain[i] ^ mask[i]);

        return out;
    }

    /** Turn bytes into words by arithmetic decoding, in exact arithmetic,
        until the interval lies inside the cell of the bytes and a sentence
        ends.

        @return the text, or null when it grows longer than maxChars
        */
    static String encode(DisguiseModel model, byte[] ciphertext, int maxChars){

        int bits = 8 * ciphertext.length;

        BigInteger value = new BigInteger(1, ciphertext);

        // The cell [value, value + 1) the interval has to end up in, and
        // twice its midpoint, which the decoding aims for.
        BigInteger lowIn = value;
        BigInteger highIn = value.add(BigInteger.ONE);
        // 2·value + 1 is twice the cell's midpoint, so the target is found with integers and no
        // fractions.
        BigInteger twiceMidpoint = value.shiftLeft(1).add(BigInteger.ONE);

        BigInteger low = BigInteger.ZERO;
        BigInteger range = BigInteger.ONE;
        // The interval is [low/divisor, (low+range)/divisor) scaled into [0,1). Keeping the
        // divisor separate keeps every step exact.
        BigInteger divisor = BigInteger.ONE;

        int before = DisguiseModel.START;
        int last = DisguiseModel.START;

        StringBuilder text = new StringBuilder();
        boolean sentenceStart = true;
        boolean gotThrough = false;

        while(true){

            DisguiseModel.Dist dist = model.next(before, last);

            BigInteger total = BigInteger.valueOf(dist.total());

            // Where the midpoint falls within the current interval, in
            // units of this distribution's counts
            BigInteger target = twiceMidpoint.multiply(divisor)
                .subtract(low.shiftLeft(bits + 1))
                .multiply(total)
                .divide(range.shiftLeft(bits + 1));

            int index = dist.at(target.longValue());

            low = low.multiply(total).add(range.multiply(BigInteger.valueOf(dist.cum[index])));

            range = range.multiply(BigInteger.valueOf(dist.cum[index + 1] - dist.cum[index]));
            divisor = divisor.multiply(total);

            int word = dist.tokens[index];

            sentenceStart = append(text, model.words[word], sentenceStart);

            // Words are appended until the check, so a too-long text is found and dropped at once.
            if(text.length() > maxChars) return null;

            // The bytes are settled once the interval lies inside their cell.
            if(!gotThrough)
                gotThrough = low.shiftLeft(bits).compareTo(lowIn.multiply(divisor)) >= 0
                    && low.add(range).shiftLeft(bits).compareTo(highIn.multiply(divisor)) <= 0;

            // Stop only at the end of a sentence.
            if(model.ends(word)){

                if(gotThrough) return text.toString();

                // Each sentence starts again from the START context; reveal resets the same way.
                last = before = DisguiseModel.START;

                continue;
            }

            before = last;
            last = word;
        }
    }

    /** Capitalise, and put punctuation right after the word before it. */
    private static boolean append(StringBuilder text, String word, boolean newSentence){

        boolean punctuation = word.equals(".") || word.equals("?") || word.equals("!");

        // Glued to the word before it
        if(punctuation || word.equals(",")){

            text.append(word);

            // Only sentence-ending marks start a new sentence; a comma does not.
            return punctuation;
        }

        // Lowercase "i" and its contractions are always written capitalised, as in English.
        if(word.equals("i") || word.startsWith("i'"))
            word = "I" + word.substring(1);

        if(newSentence)
            word = Character.toUpperCase(word.charAt(0)) + word.substring(1);

        if(text.length() > 0) text.append(' ');

        text.append(word);

        return false;
    }

    /** @return the text the tokens stand for, written as {@link #encode} writes it */
    static String render(DisguiseModel model, List<Integer> tokens){

        StringBuilder text = new StringBuilder();
        boolean sentenceStart = true;

        for(int token: tokens)
            sentenceStart = append(text, model.words[token], sentenceStart);

        return text.toString();
    }

    /** @return the tokens of the text, or null when a word is not in the model */
    private static List<Integer> tokens(DisguiseModel model, String body){

        List<Integer> out = new ArrayList<>();

        // The limit -1 keeps empty fields, so a doubled or trailing space fails the pattern and
        // the text is rejected.
        for(String field: body.split(" ", -1)){

            Matcher m = CHUNK.matcher(field);
            if(!m.matches()) return null;

            Integer word = model.ids.get(m.group(1).toLowerCase(Locale.ROOT));
            if(word == null) return null;

            out.add(word);

            for(char mark: m.group(2).toCharArray())
                out.add(model.ids.get(String.valueOf(mark)));
        }

        return out;
    }

    /** Recover a piece from its body. The body has to be exactly the
        rendering of its tokens, so an edited text is not taken for a piece.

        @param text as it arrived
        @return the piece, or null when this is not one
        */
    public static Piece reveal(String text){

        if(text == null || text.isEmpty() || text.length() > SMS_CHARS) return null;

        DisguiseModel model;

        try {

            // A model that can't be read means nothing can be a piece; the text is left as
            // ordinary.
            model = DisguiseModel.one();

        } catch(IllegalStateException e){

            return null;
        }

        List<Integer> tokens = tokens(model, text);
        if(tokens == null || tokens.isEmpty()
            || !model.ends(tokens.get(tokens.size() - 1))) return null;

        // This rejects texts that only differ from a rendering by case or spacing.
        if(!render(model, tokens).equals(text)) return null;

        // ---- The interval of the words, in exact arithmetic ----

        BigInteger low = BigInteger.ZERO;
        BigInteger range = BigInteger.ONE;
        BigInteger divisor = BigInteger.ONE;

        int before = DisguiseModel.START;
        int last = DisguiseModel.START;

        for(int token: tokens){

            DisguiseModel.Dist dist = model.next(before, last);

            int index = dist.indexOf(token);
            if(index < 0) return null;

            BigInteger total = BigInteger.valueOf(dist.total());

            low = low.multiply(total).add(range.multiply(BigInteger.valueOf(dist.cum[index])));
            range = range.multiply(BigInteger.valueOf(dist.cum[index + 1] - dist.cum[index]));
            divisor = divisor.multiply(total);

            if(model.ends(token)){

                last = before = DisguiseModel.START;

            } else {

                before = last;
                last = token;
            }
        }

        // The first byte is the mask byte; the second, unmasked, gives the
        // length of the piece.
        int r = low.shiftLeft(8).divide(divisor).intValue();

        int leadByte = (low.shiftLeft(16).divide(divisor).intValue() & 0xFF)
            ^ (mask(r, 1)[0] & 0xFF);

        // Top bits 01 are required; this rejects most ordinary texts that happen to parse.
        if((leadByte & 0xC0) != 0x40) return null;

        int length = leadByte & 63;
        if(length < 4) return null;

        // The mask byte and the length byte come on top of the length, which already counts the
        // check byte.
        int bytes = length + 2;

        BigInteger integer = low.shiftLeft(8 * bytes).divide(divisor);

        // The whole interval has to lie inside the cell of this integer.
        if(low.add(range).shiftLeft(8 * bytes).compareTo(integer.add(BigInteger.ONE).multiply(divisor)) > 0)
            return null;

        byte[] piece = toBytes(integer, bytes);

        // ---- Unmask the rest; the check byte tells a piece from chance ----

        byte[] plain = xor(Arrays.copyOfRange(piece, 1, piece.length),
            mask(r, piece.length - 1));

        int indexField = plain[2] & 0xFF;

        // Bit 6 is never set by piece, since the index is below MAX_PIECES.
        if((indexField & 0b0100_0000) != 0) return null;
        if(plain[plain.length - 1] != check(r, plain, plain.length - 1)) return null;

        return new Piece(plain[1] & 0xFF, indexField & 63, (indexField & 128) != 0,
            Arrays.copyOfRange(plain, 3, plain.length - 1));
    }

    /** Put the pieces of one set back together.

        @return the ciphertext, or null while pieces are missing
        */
    public static byte[] join(List<Piece> pieces){

        // With more than one last flag, the smallest index sets the end; higher indices are
        // ignored.
        int last = -1;

        for(Piece piece: pieces)
            if(piece.last) last = last < 0 ? piece.index : Math.min(last, piece.index);

        if(last < 0) return null;

        byte[][] bodies = new byte[last + 1][];

        for(Piece piece: pieces)
            if(piece.index <= last && bodies[piece.index] == null) bodies[piece.index] = piece.data;

        int length = 0;

        for(byte[] body: bodies){

            if(body == null) return null;

            length += body.length;
        }

        byte[] out = new byte[length];
        int i = 0;

        for(byte[] body: bodies){

            System.arraycopy(body, 0, out, i, body.length);

            i += body.length;
        }

        return out;
    }

    public static final class Piece {

        public final int set;

        public final int index;

        public final boolean last;

        public final byte[] data;

        public Piece(int set, int index, boolean last, byte[] data){

            this.set = set;
            this.index = index;
            this.last = last;
            this.data = data;
        }
    }

    /** Keystream of SHA-256 blocks over the label, the mask byte and a
        block counter.

        @param b 0 to 255
        */
    private static byte[] mask(int b, int length){

        byte[] out = new byte[length];

        int block = 0;

        // Each block adds up to 32 digest bytes; the counter is one byte, so masks beyond 8192
        // bytes would repeat blocks.
        for(int i = 0; i < length; ){

            MessageDigest sha = sha256();

            sha.update(LABEL_MASK);
            sha.update((byte) b);
            // Cast to a byte; piece lengths stay far below one block anyway.
            sha.update((byte) block);

            byte[] digest = sha.digest();

            int n = Math.min(digest.length, length - i);

            System.arraycopy(digest, 0, out, i, n);
            i += n;
            block++;
        }

        return out;
    }

    private static byte check(int maskByte, byte[] plain, int length){

        MessageDigest sha = sha256();

        sha.update(LABEL_CHECK);
        sha.update((byte) maskByte);
        sha.update(plain, 0, length);

        return sha.digest()[0];
    }

    private static byte[] xor(byte[] data, byte[] mask){

        for(int i = 0; i < data.length; i++)
            data[i] ^= mask[i];

        return data;
    }

    /** The low {@code length} bytes of the value, big-endian, without the
        sign byte that {@link BigInteger#toByteArray} may add. */
    private static byte[] toBytes(BigInteger value, int length){

        byte[] two = value.toByteArray();

        byte[] out = new byte[length];

        int copy = Math.min(two.length, length);

        // Copying from the end drops a leading sign byte and zero-pads a short value on the left.
        System.arraycopy(two, two.length - copy, out, length - copy, copy);

        return out;
    }

    private static MessageDigest sha256(){

        try {

            return MessageDigest.getInstance("SHA-256");

        } catch(NoSuchAlgorithmException e){

            throw new IllegalStateException(e);
        }
    }

    private Disguise(){}
}
