package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A message that is arriving in pieces. */
public final class Partial {
    public final String address;
    public final int messageId;
    /** The piece numbers it is still waiting for. */
    public final List<Integer> missing;

    public Partial(String address, int messageId, List<Integer> missing) {
        this.address = address; this.messageId = messageId; this.missing = missing;
    }

    /** The piece numbers that have not arrived, in order; every piece number
     *  when none is missing. */
    public static List<Integer> toAskFor(boolean[] have) {
        List<Integer> missing = new ArrayList<>();
        for (int i = 0; i < have.length; i++) if (!have[i]) missing.add(i);
        // When nothing is missing every piece is asked for again, so the result is empty only when
        // have is empty.
        if (missing.isEmpty()) for (int i = 0; i < have.length; i++) missing.add(i);
        return missing;
    }

    /** Every way of joining one version per piece, with the first piece's
     *  version varying fastest, capped at {@code max}. */
    public static List<byte[]> joins(List<List<byte[]>> versions, int max) {
        List<byte[]> out = new ArrayList<>();
        // All picks start at version 0. A piece with no versions at all makes the get below throw.
        int[] pick = new int[versions.size()];
        while (out.size() < max) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int i = 0; i < pick.length; i++) {
                byte[] piece = versions.get(i).get(pick[i]);
                joined.write(piece, 0, piece.length);
            }
            out.add(joined.toByteArray());
            int i = 0;
            while (i < pick.length && ++pick[i] == versions.get(i).size()) pick[i++] = 0;
            // Every digit has wrapped back to 0, so every combination has been produced. With no
            // pieces at all this gives one empty array. A max of 0 or less gives an empty list.
            if (i == pick.length) break;
        }
        return out;
    }
}
