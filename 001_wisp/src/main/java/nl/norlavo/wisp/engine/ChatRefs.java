package nl.norlavo.wisp.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Matches a chat's replies and reactions to the rows they refer to.
 */
public final class ChatRefs {

    private ChatRefs() {}

    /** What resolving needs from one row. */
    public static final class Row {
        public final long id;
        public final boolean outgoing;
        public final byte[] content;
        public final byte[] replyRef;

        public Row(long id, boolean outgoing, byte[] content, byte[] replyRef) {
            this.id = id;
            this.outgoing = outgoing;
            this.content = content;
            this.replyRef = replyRef;
        }
    }

    public static final class Result {
        /** Reply row id -> the quoted row's id, -1 when no earlier row matches. */
        public final Map<Long, Long> quoted = new HashMap<>();
        /** Row id -> the reactions that belong to it. */
        public final Map<Long, List<Reactions.Stored>> reactions = new HashMap<>();
        /** A reply or a reaction found no row. */
        public boolean unresolved;
    }

    /**
     * Rows must come in chat order: a reply only finds rows already put into the maps, so a later
     * or unknown row gives -1.
     */
    public static Result resolve(List<Row> rows, List<Reactions.Stored> reactions) {
        var out = new Result();
        // each row's reference as our side and as their side would compute it
        Map<String, Long> ours = new HashMap<>(), theirs = new HashMap<>();
        for (var r : rows) {
            if (r.replyRef != null) {
                // The reply's side picks the map; a reference computed from our side only matches
                // our-side entries.
                var target = (r.outgoing ? ours : theirs).get(hex(r.replyRef));
                out.quoted.put(r.id, target == null ? -1 : target);
                if (target == null) out.unresolved = true;
            }
            // Each row goes in both maps because either side may refer to it; a later row with the
            // same reference replaces the earlier one.
            ours.put(hex(Reply.ref(r.outgoing, r.content)), r.id);
            theirs.put(hex(Reply.ref(!r.outgoing, r.content)), r.id);
        }
        for (var s : reactions) {
            if (s.emoji.isEmpty() && !s.waiting) continue; // a removed reaction with nothing pending
            // A reaction may be pending on a row that isn't loaded; that only marks the result
            // unresolved.
            var row = (s.mine ? ours : theirs).get(hex(s.ref));
            if (row == null) {
                out.unresolved = true;
                continue;
            }
            out.reactions.computeIfAbsent(row, k -> new ArrayList<>()).add(s);
        }
        return out;
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
