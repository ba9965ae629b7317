package nl.norlavo.wisp.lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A list two phones keep identical — a grocery run, a packing list.
 *
 *   Both phones edit whenever they like and exchange {@code ListText}
 * letters. Each letter has its own {@code seq}; changes are ordered by a
 * shared {@code clock}.
 *
 *   Editing never deletes an item. A ticked item is remembered for a month
 * after it was ticked, and is then forgotten and no longer shown.
 *
 * NOT THREAD-SAFE.
 */
public final class SharedList {

	/** How long an item stays on the list once ticked. */
	public static final long FORGET_AFTER_S = 30L * 24 * 60 * 60;
	/** Fewest marks of one kind worth sending as a bulk mark. */
	static final int BULK_FROM = 3;

	//── Storage ────────────────────────────────────────────────────────────────

	/** One thing on the list. */
	static final class Item {
		long id, doneAt, clock, originSeq;
		String name;
		boolean done;
		int who, originWho;
	}

	/** Your own changes that no sent letter carries yet. */
	static final class Pending {
		String name;
		/** Canonical id of the thing being changed, or 0 for a new one. */
		long ref;
		/** Wanted tick state, null to leave it alone. */
		Boolean done;
	}

	public static final class Row {
		public final String key, name;
		public final boolean done, unsent;
		/** Which side ticked it, or -1 when not ticked or not yet sent. */
		public final int doneBy;

		Row(final String key, final String name, final boolean done, final int doneBy, final boolean unsent) {
			this.key = key;
			this.name = name;
			this.done = done;
			this.doneBy = doneBy;
			this.unsent = unsent;
		}
	}

	public final int id;
	/** Which side this phone is: 0 started the list, 1 joined it. Also breaks clock ties. */
	public final int me;

	// The title, with the stamp of its last change.
	private String title;
	private long titleClock;
	private int titleWho;

	// All items by id.
	private final LinkedHashMap<Long, Item> items = new LinkedHashMap<>();
	/**
	 * Ids of merged duplicates, mapped to the id kept. This is how two phones
	 * independently adding "Milk" settle on one item.
	 */
	private final Map<Long, Long> aliases = new HashMap<>();

	private long clock;

	// My letters, and theirs as far as I've had them.
	private long mySeq;
	private long myNumber; // item numbers I have handed out
	// Their letters received above theirBase, kept while there is a gap.
	private final TreeSet<Long> theirs = new TreeSet<>();
	private long theirBase;
	// The last seq of mine they'd already seen when they wrote.
	private long theyHaveSeen;
	/** Newest letter time seen; what decides 'forgotten'. */
	private Boolean inSync;
	private long latestTime;

	// My changes not yet put in a letter.
	private final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
	private String pendingTitle;

	private SharedList(final int id, final int me) {
		this.id = id;
		this.me = me;
	}

	public static SharedList start(final int id, final String title) {
		final SharedList l = new SharedList(id, 0);
		l.title = cleanTitle(title);
		return l;
	}

	public static SharedList joining(final int id) {
		final SharedList l = new SharedList(id, 1);
		// The placeholder title loses to the first title that arrives.
		l.title = "List";
		l.titleClock = -1;
		return l;
	}

	//── Editing ────────────────────────────────────────────────────────────────

	/** Add a thing to buy. Returns false when the name is empty or already waiting. */
	public boolean add(String name) {
		name = cleanName(name);
		if (name.isEmpty())
			return false;

		final String key = key(name);
		final Row now = row(key);
		if (now != null && !now.done)
			return false; // already waiting
		// Live or written-off.
		final Item existing = byKey(key, true);
		final Pending p = pending.computeIfAbsent(key, __ -> new Pending());
		if (existing != null) {
			p.name = existing.name;
			p.ref = existing.id;
			p.done = Boolean.FALSE;
			if (!existing.done && !forgotten(existing, latestTime))
				pending.remove(key); // the list already has it open
		}
		else {
			p.name = name;
			p.ref = 0;
			p.done = null;
		}

		return true;
	}

	/** Tick or un-tick a thing, whoever added it. */
	public void setDone(final String key, final boolean done) {
		// The thing may exist only as an unsent addition.
		final Item base = byKey(key, false);
		Pending p = pending.get(key);
		if (base == null && p == null)
			return;

		if (p == null) {
			p = new Pending();
			p.name = base.name;
			p.ref = base.id;
			pending.put(key, p);
		}
		p.done = done;

		// Back to what the list already says: nothing left to send.
		if (p.ref != 0 && base != null && base.done == done
			&& !forgotten(base, latestTime))
			pending.remove(key);
	}

	/** Tick several at once. */
	public void tickAll(final Iterable<String> keys) {
		for (final String key : keys)
			setDone(key, true);
	}

	/** Untick everything ticked. */
	public void untickAll() {
		for (final Row r : rows())
			if (r.done)
				setDone(r.key, false);
	}

	/** Retitle; stays pending until the next letter. */
	public void rename(final String newTitle) {
		final String t = cleanTitle(newTitle);
		pendingTitle = t.equals(title) ? null : t;
	}

	public String title() { return pendingTitle != null ? pendingTitle : title; }

	/** Things changed locally that haven't been put in a letter yet. */
	public int unsent() { return pending.size() + (pendingTitle != null ? 1 : 0); }

	//── What to show ──────────────────────────────────────────────────────────

	/** Everything worth showing, open things first. */
	public List<Row> rows() {
		final List<Row> open = new ArrayList<>(), done = new ArrayList<>();
		final Set<String> seen = new HashSet<>();
		for (final Item i : items.values()) {
			if (i.name == null)
				continue;
			final String key = key(i.name);
			final Pending p = pending.get(key);
			// Forgotten, and no pending untick brings it back.
			if (forgotten(i, latestTime) && (p == null || p.done == null || p.done))
				continue;
			seen.add(key);
			final Row r = rowOf(key, i, p);
			(r.done ? done : open).add(r);
		}
		// Pending additions with no item yet.
		for (final Map.Entry<String, Pending> e : pending.entrySet()) {
			if (seen.contains(e.getKey()))
				continue;
			final Pending p = e.getValue();
			final boolean d = p.done != null && p.done;
			(d ? done : open).add(new Row(e.getKey(), p.name, d, -1, true));
		}
		sortByOrder(open);
		open.addAll(done);

		return open;
	}

	// The order of the waiting things as moved here by hand. Rows without a
	// place go after the placed ones; ticked ones show at the bottom.
	private final List<String> order = new ArrayList<>();
	private static final int STATE_VERSION = 3;

	private void sortByOrder(final List<Row> open) {
		if (order.isEmpty())
			return;
		final Map<String, Integer> at = new HashMap<>();
		for (int i = 0; i < order.size(); i++)
			at.putIfAbsent(order.get(i), i);

		final List<Row> placed = new ArrayList<>(), rest = new ArrayList<>();
		for (final Row r : open)
			(at.containsKey(r.key) ? placed : rest).add(r);
		placed.sort((a, b) -> Integer.compare(at.get(a.key), at.get(b.key)));
		open.clear();
		open.addAll(placed);
		open.addAll(rest);
	}

	/** Move a thing to a new position among the waiting. */
	public void move(final String key, final int to) {
		final List<String> keys = new ArrayList<>();
		for (final Row r : rows())
			if (!r.done)
				keys.add(r.key);
		if (!keys.remove(key))
			return;
		keys.add(Math.max(0, Math.min(to, keys.size())), key);
		order.clear();
		order.addAll(keys);
	}

	private static Row rowOf(final String key, final Item i, final Pending p) {
		if (p == null)
			return new Row(key, i.name, i.done, i.done ? i.who : -1, false);
		final boolean d = p.done != null ? p.done : i.done;
		return new Row(key, i.name, d, -1, true);
	}

	private Row row(final String key) {
		for (final Row r : rows())
			if (r.key.equals(key))
				return r;
		return null;
	}

	private Item byKey(final String key, final boolean forgottenToo) {
		for (final Item i : items.values())
			if (i.name != null && key(i.name).equals(key)
				&& (forgottenToo || !forgotten(i, latestTime)))
				return i;
		return null;
	}

	//── The word ──────────────────────────────────────────────────────────────

	/** The letter carrying my pending changes, or null if there is nothing to send. */
	public ListText changes(final long nowMillis, String note) {
		if (unsent() == 0 && (note == null || note.isBlank()))
			return null;

		final long seq = mySeq + 1, c = clock + 1, time = nowMillis / 1000;
		final long seen = theirSeen();
		// Numbers for new items.
		final long first = myNumber + 1;
		final List<String> adds = new ArrayList<>();
		final Map<String, Long> ids = new HashMap<>();
		final List<Long> newIds = new ArrayList<>();
		for (final Map.Entry<String, Pending> e : pending.entrySet()) {
			final Pending p = e.getValue();
			if (p.ref != 0) {
				ids.put(e.getKey(), p.ref);
				continue;
			}
			final long id = ListText.id(first + adds.size(), me);
			ids.put(e.getKey(), id);
			newIds.add(id);
			adds.add(p.name);
		}
		final List<Long> ticks = new ArrayList<>(), unticks = new ArrayList<>();
		for (final Map.Entry<String, Pending> e : pending.entrySet()) {
			final Pending p = e.getValue();
			if (p.done == null || p.ref == 0 && !p.done)
				continue; // a new item needs no untick
			(p.done ? ticks : unticks).add(ids.get(e.getKey()));
		}

		final List<ListText.Mark> marks = new ArrayList<>();
		Boolean bulk = null;
		List<Long> except = List.of();
		final List<Long> exceptTicks = bulkExceptions(ticks, true, seq, seen, newIds);
		if (exceptTicks != null) {
			bulk = true;
			except = exceptTicks;
		}
		else
			for (final long t : ticks)
				marks.add(new ListText.Mark(t, true));

		final List<Long> exceptUnticks = bulk == null
				? bulkExceptions(unticks, false, seq, seen, newIds) : null;
		if (exceptUnticks != null) {
			bulk = false;
			except = exceptUnticks;
		}
		else
			for (final long u : unticks)
				marks.add(new ListText.Mark(u, false));

		final ListText t = ListText.changes(id, seq, seen, c, time, new byte[4],
				pendingTitle, first, adds, marks, bulk, except, note);
		applyText(t, me);
		myNumber += adds.size();
		mySeq = seq;
		pending.clear();
		pendingTitle = null;
		inSync = null;

		return t.withHash(hash());
	}

	/**
	 * The exceptions that let the wanted ids go out as one bulk mark, or null
	 * when they have to be listed one by one. A bulk covers only items the
	 * other side knows of by this letter, and is used only when its
	 * exceptions are fewer than the wanted marks.
	 */
	private List<Long> bulkExceptions(final List<Long> wanted, final boolean tick,
			final long seq, final long seen, final Iterable<Long> newIds) {
		if (wanted.size() < BULK_FROM)
			return null;

		final List<Long> covered = new ArrayList<>();
		for (final Item i : items.values())
			if (!forgotten(i, latestTime) && i.done != tick
				&& (i.originWho == me ? i.originSeq <= seq : i.originSeq <= seen))
				covered.add(i.id);
		// Items added by this very letter are covered too.
		if (tick)
			for (final long n : newIds)
				if (!items.containsKey(n) && !covered.contains(n))
					covered.add(n);

		if (!covered.containsAll(wanted))
			return null;
		final List<Long> except = new ArrayList<>(covered);
		except.removeAll(wanted);
		return except.size() < wanted.size() ? except : null;
	}

	/** Everything I know, written out whole — for a side that missed letters. */
	public ListText snapshot(final long nowMillis, final String note) {
		if (unsent() > 0) {
			changes(nowMillis, null);
			mySeq--; // the snapshot carries it
		}
		final long seq = mySeq + 1, c = clock + 1, time = nowMillis / 1000;
		clock = c;
		latestTime = Math.max(latestTime, time);
		mySeq = seq;
		inSync = null;

		final List<ListText.ItemState> states = new ArrayList<>();
		for (final Item i : items.values())
			if (i.name != null && !forgotten(i, latestTime))
				states.add(new ListText.ItemState(i.id, i.name, i.done, i.doneAt,
						i.clock, i.who, i.originWho, i.originSeq));

		return ListText.snapshot(id, seq, theirSeen(), c, time, hash(),
				title, Math.max(titleClock, 0), titleWho, states, note);
	}

	//── Receiving ─────────────────────────────────────────────────────────────

	public boolean apply(final ListText t) {
		if (t.listId != id || t.seq <= theirBase || theirs.contains(t.seq))
			return false;
		final int them = 1 - me;

		applyText(t, them);
		theirs.add(t.seq);
		if (t.op == ListText.SNAPSHOT) {
			theirBase = Math.max(theirBase, t.seq);
			theirs.removeIf(s -> s <= theirBase);
		}
		theyHaveSeen = Math.max(theyHaveSeen, t.seen);
		// Only a letter written on my exact state can be compared with mine.
		if (theirSeen() == t.seq && t.seen == mySeq)
			inSync = Arrays.equals(hash(), t.hash);
		else
			inSync = null;

		return true;
	}

	/** The merge itself — their letters and the one my own sending produces. */
	private void applyText(final ListText t, final int who) {
		clock = Math.max(clock, t.clock);
		latestTime = Math.max(latestTime, t.time);

		if (t.op == ListText.SNAPSHOT) {
			if (newer(t.titleClock, t.titleWho, titleClock, titleWho)) {
				title = t.title;
				titleClock = t.titleClock;
				titleWho = t.titleWho;
			}
			for (final ListText.ItemState s : t.items) {
				final Item n = new Item();
				n.id = s.id;
				n.name = s.name;
				n.done = s.done;
				n.doneAt = s.doneAt;
				n.clock = s.stampClock;
				n.who = s.stampWho;
				n.originWho = s.originWho;
				n.originSeq = s.originSeq;
				merge(n);
			}
			return;
		}

		if (t.title != null && newer(t.clock, who, titleClock, titleWho)) {
			title = t.title;
			titleClock = t.clock;
			titleWho = who;
		}

		// New things, in the sender's numbering.
		for (int n = 0; n < t.adds.size(); n++) {
			final Item i = new Item();
			i.id = ListText.id(t.firstNumber + n, who);
			i.name = t.adds.get(n);
			stamp(i, false, 0, t, who, true);
			merge(i);
		}

		for (final ListText.Mark m : t.marks) {
			final Item known = items.get(canonical(m.id));
			// Already stamped by this same letter: just set the tick.
			if (known != null && fromThisText(known, t, who)) {
				known.done = m.done;
				known.doneAt = m.done ? t.time : 0;
				continue;
			}
			final Item i = new Item();
			i.id = m.id; // canonical at the sending
			i.name = known != null ? known.name : null; // else the name comes later
			stamp(i, m.done, m.done ? t.time : 0, t, who, !m.done);
			if (known != null && m.done) {
				// A tick keeps the item's origin.
				i.originWho = known.originWho;
				i.originSeq = known.originSeq;
			}
			merge(i);
		}

		// Bulk tick or untick of every covered item not excepted, where this
		// letter is newer or stamped it itself.
		if (t.bulkDone != null) {
			final Set<Long> except = new HashSet<>();
			for (final long e : t.except)
				except.add(canonical(e));
			for (final Item i : items.values()) {
				// Covered: the sender knew of the item when writing.
				final boolean covered = i.originWho == who
						? i.originSeq <= t.seq : i.originSeq <= t.seen;
				if (covered && !except.contains(i.id)
					&& !forgotten(i, t.time)
					&& (newer(t.clock, who, i.clock, i.who)
					|| fromThisText(i, t, who))) {
					i.done = t.bulkDone;
					i.doneAt = t.bulkDone ? t.time : 0;
					i.clock = t.clock;
					i.who = who;
				}
			}
		}
	}

	private static boolean fromThisText(final Item i, final ListText t, final int who) {
		return i.clock == t.clock && i.who == who;
	}

	private static void stamp(final Item i, final boolean done, final long doneAt,
			final ListText t, final int who, final boolean origin) {
		i.done = done;
		i.doneAt = doneAt;
		i.clock = t.clock;
		i.who = who;

		if (origin) {
			i.originWho = who;
			i.originSeq = t.seq;
		}
	}

	private void merge(final Item in) {
		final long id = canonical(in.id);

		Item cur = items.get(id);
		if (cur == null) {
			in.id = id;
			items.put(id, in);
			cur = in;
		}
		else {
			if (in.name != null && cur.name == null)
				cur.name = in.name; // the name may arrive after a mark
			if (newer(in.clock, in.who, cur.clock, cur.who))
				copyRegister(in, cur);
		}
		if (cur.name == null)
			return;

		// Keys are unique: two things both called Milk are one thing wearing
		// two numbers.
		final String key = key(cur.name);
		for (final Item other : new ArrayList<>(items.values())) {
			if (other == cur || other.name == null || !key(other.name).equals(key))
				continue;
			final Item keep = other.id < cur.id ? other : cur;
			final Item gone = keep == other ? cur : other;
			// Keep the newer register; the dropped id stays as an alias.
			if (newer(gone.clock, gone.who, keep.clock, keep.who))
				copyRegister(gone, keep);
			items.remove(gone.id);
			aliases.put(gone.id, keep.id);
			for (final Map.Entry<Long, Long> a : aliases.entrySet())
				if (a.getValue() == gone.id)
					a.setValue(keep.id);
			cur = keep;
		}
	}

	private static void copyRegister(final Item from, final Item to) {
		to.done = from.done;
		to.doneAt = from.doneAt;
		to.clock = from.clock;
		to.who = from.who;
		to.originWho = from.originWho;
		to.originSeq = from.originSeq;
	}

	private long canonical(final long id) {
		final Long c = aliases.get(id);
		return c == null ? id : c;
	}

	/** Later wins; on a tie the side with the smaller number does. */
	static boolean newer(final long clockA, final int whoA, final long clockB, final int whoB) {
		return clockA > clockB || clockA == clockB && whoA < whoB;
	}

	/** True once a ticked thing has been ticked for long enough. */
	static boolean forgotten(final Item i, final long now) {
		return i.done && i.doneAt + FORGET_AFTER_S <= now;
	}

	//── Bookkeeping ───────────────────────────────────────────────────────────

	public long theirSeen() {
		long n = theirBase;
		while (theirs.contains(n + 1))
			n++;
		return n;
	}

	public int missing() {
		return theirs.isEmpty() ? 0 : (int) (theirs.last() - theirBase - theirs.size());
	}

	/** How many of my letters the last letter said they hadn't seen. */
	public long notSeenByThem() {
		return Math.max(0, mySeq - theyHaveSeen);
	}

	/** True when the hashes matched, false when they differed, null when unknown. */
	public Boolean inSync() { return inSync; }

	public boolean everSent() {
		return mySeq > 0 || theirBase > 0 || !theirs.isEmpty();
	}

	/**
	 * What both phones have to agree on: the title and each shown thing with
	 * its tick. Who ticked a thing is not compared, and forgotten things are
	 * left out.
	 */
	public byte[] hash() {
		final TreeMap<String, Boolean> shown = new TreeMap<>();
		for (final Item i : items.values())
			if (i.name != null && !forgotten(i, latestTime))
				shown.put(key(i.name), i.done);

		final StringBuilder b = new StringBuilder(title).append('\n');
		shown.forEach((k, d) -> b.append(k).append(d ? "\u00011" : "\u00010").append('\n'));
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest(b.toString().getBytes(StandardCharsets.UTF_8)), 4);
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	//── Names ─────────────────────────────────────────────────────────────────

	/**
	 * Two things are the same thing when their names differ only in case,
	 * accents, or how much of the space around the words is there.
	 */
	public static String key(String name) {
		name = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
		return name.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	static String cleanName(final String name) {
		return ListText.cut((name == null ? "" : name.trim().replaceAll("\\s+", " ")), ListText.MAX_NAME_BYTES);
	}

	static String cleanTitle(final String t) {
		final String c = ListText.cut((t == null ? "" : t.trim().replaceAll("\\s+", " ")), ListText.MAX_TITLE_BYTES);
		return c.isEmpty() ? "List" : c;
	}

	//── Saving ────────────────────────────────────────────────────────────────

	public SharedList copy() { return parse(serialize()); }

	public byte[] serialize() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(STATE_VERSION);

			out.writeInt(id);
			out.writeByte(me);
			out.writeUTF(title);
			out.writeLong(titleClock);
			out.writeByte(titleWho);
			out.writeLong(clock);
			out.writeLong(mySeq);
			out.writeLong(myNumber);
			out.writeLong(theyHaveSeen);
			out.writeLong(latestTime);
			out.writeByte(inSync == null ? 0 : inSync ? 2 : 1);
			out.writeLong(theirBase);

			out.writeInt(theirs.size());
			for (final long s : theirs)
				out.writeLong(s);

			out.writeInt(items.size());
			for (final Item i : items.values()) {
				out.writeLong(i.id);
				out.writeBoolean(i.name != null);
				if (i.name != null)
					out.writeUTF(i.name);
				out.writeBoolean(i.done);
				out.writeLong(i.doneAt);
				out.writeLong(i.clock);
				out.writeByte(i.who);
				out.writeByte(i.originWho);
				out.writeLong(i.originSeq);
			}

			out.writeInt(aliases.size());
			for (final Map.Entry<Long, Long> a : aliases.entrySet()) {
				out.writeLong(a.getKey());
				out.writeLong(a.getValue());
			}

			out.writeInt(pending.size());
			for (final Pending p : pending.values()) {
				out.writeUTF(p.name);
				out.writeLong(p.ref);
				out.writeByte(p.done == null ? 0 : p.done ? 2 : 1);
			}
			out.writeBoolean(pendingTitle != null);
			if (pendingTitle != null)
				out.writeUTF(pendingTitle);

			out.writeInt(order.size());
			for (final String k : order)
				out.writeUTF(k);

			return bytes.toByteArray();
		}
		catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SharedList parse(final byte[] state) {
		try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
			final int version = in.readByte();
			if (version != 2 && version != 3)
				throw new IllegalArgumentException("List state version");

			final SharedList l = new SharedList(in.readInt(), in.readByte());
			l.title = in.readUTF();
			l.titleClock = in.readLong();
			l.titleWho = in.readByte();
			l.clock = in.readLong();
			l.mySeq = in.readLong();
			l.myNumber = in.readLong();
			l.theyHaveSeen = in.readLong();
			l.latestTime = in.readLong();
			final int sync = in.readByte();
			l.inSync = sync == 0 ? null : sync == 2;
			l.theirBase = in.readLong();

			for (int n = in.readInt(); n > 0; n--)
				l.theirs.add(in.readLong());

			for (int n = in.readInt(); n > 0; n--) {
				final Item i = new Item();
				i.id = in.readLong();
				i.name = in.readBoolean() ? in.readUTF() : null;
				i.done = in.readBoolean();
				i.doneAt = in.readLong();
				i.clock = in.readLong();
				i.who = in.readByte();
				i.originWho = in.readByte();
				i.originSeq = in.readLong();
				l.items.put(i.id, i);
			}

			for (int n = in.readInt(); n > 0; n--)
				l.aliases.put(in.readLong(), in.readLong());

			for (int n = in.readInt(); n > 0; n--) {
				final Pending p = new Pending();
				p.name = in.readUTF();
				p.ref = in.readLong();
				final int d = in.readByte();
				p.done = d == 0 ? null : d == 2;
				l.pending.put(key(p.name), p);
			}
			if (in.readBoolean())
				l.pendingTitle = in.readUTF();

			if (version >= 3)
				for (int n = in.readInt(); n > 0; n--)
					l.order.add(in.readUTF());

			return l;
		}
		catch (final IOException e) {
			throw new IllegalArgumentException("Not a stored list", e);
		}
	}
}
