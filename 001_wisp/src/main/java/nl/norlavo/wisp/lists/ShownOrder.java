package nl.norlavo.wisp.lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the shown order of rows stable from one arrangement to the next.
 *
 *   Rows already shown keep their places; a new row goes just after the row
 * that precedes it in the natural order.
 */
public final class ShownOrder {
	private List<String> keys;

	public List<SharedList.Row> arrange(final List<SharedList.Row> natural) {
		final Map<String, SharedList.Row> byKey = new HashMap<>();
		for (final SharedList.Row r : natural)
			byKey.put(r.key, r);

		// The kept order, minus rows that are no longer there.
		final List<String> out = new ArrayList<>();
		// Null before the first arrangement or after reset, so the natural order is used as it
		// stands.
		if (keys != null)
			for (final String k : keys)
				if (byKey.containsKey(k))
					out.add(k);

		// New rows settle in just after their natural predecessor, or at the
		// top when they have none.
		final Set<String> placed = new HashSet<>(out);
		String before = null;
		for (final SharedList.Row r : natural) {
			if (!placed.contains(r.key)) {
				// The predecessor is always in out by now, kept or just placed, so indexOf never
				// gives -1. With out [A, C] and natural [A, B, C], B lands at 1.
				int at = before == null ? 0 : out.indexOf(before) + 1;
				out.add(at, r.key);
				placed.add(r.key);
			}
			// Set for every row, placed or new, so a new row follows its natural predecessor
			// wherever that row now sits.
			before = r.key;
		}
		keys = out;

		final List<SharedList.Row> rows = new ArrayList<>(out.size());
		for (final String k : out)
			rows.add(byKey.get(k));
		return rows;
	}

	/** Forget the kept order; the next arrangement starts from the natural one. */
	public void reset() { keys = null; }
}
