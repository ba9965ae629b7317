package nl.norlavo.wisp.game;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The honest encoding of Sea Battle. A fleet is never sent in the clear: the
 * game carries only a <em>seal</em> — a one-way commitment — and the fleet
 * itself gives nothing away until it is shown with its salt, when the seal
 * is re-checked against the revealed fleet.
 *
 * <p>Seal = first {@link #SEAL_BYTES} bytes of
 * {@code SHA-256(SEAL_LABEL || fleet || salt)}. Without the salt the fleet
 * could be brute-forced; with a 16-byte salt the seal is unguessable in
 * practice.
 */
public final class SeaBattle {
    private SeaBattle() {}

    public static final int SIZE = 10;
    /** Standard flotilla. */
    public static final int[] SHIPS = { 5, 4, 3, 3, 2 };

    private static final String COLUMNS = "ABCDEFGHIJ";

    private static final byte[] SEAL_LABEL = "wisp-seabattle-v1".getBytes(StandardCharsets.US_ASCII);
    static final int SALT_BYTES = 16;
    static final int SEAL_BYTES = 16;

    public static final String MISS = "m";
    public static final String HIT = "h";
    /** "You sank my last ship" — the game is over. */
    public static final String LAST = "x";
    /** {@code "s5"} ... {@code "s2"}, the report when a shot sinks a ship. */
    public static String sunk(int length) { return "s" + length; }

    /** A4 -> 0..99 (column A..J, row 1..10). -1 if unreadable. */
    public static int square(String name) {
        if (name == null || name.length() < 2 || name.length() > 3) return -1;
        int column = COLUMNS.indexOf(Character.toUpperCase(name.charAt(0)));
        String row = name.substring(1);
        if (column < 0 || !row.matches("[1-9]|10")) return -1;
        return (Integer.parseInt(row) - 1) * SIZE + column;
    }

    public static String name(int square) {
        // Inverse of square: 47 is column 7 (H), row 47 / 10 + 1 = 5, giving H5.
        return "" + COLUMNS.charAt(square % SIZE) + (square / SIZE + 1);
    }

    /** One placed ship: where its first square sits and which way it runs. */
    public static final class Ship {
        public final int length;
        public final int start;     // 0..99
        public final boolean vertical;

        public Ship(int length, int start, boolean vertical) {
            this.length = length;
            this.start = start;
            this.vertical = vertical;
        }

        /** The squares the ship covers, from its start. */
        public int[] squares() {
            int[] out = new int[length];
            for (int i = 0; i < length; i++) out[i] = start + i * (vertical ? SIZE : 1);
            return out;
        }

        boolean fits() {
            int column = start % SIZE, row = start / SIZE;
            // Checks only that the ship stays within bounds: a horizontal 3 at column 8 needs 8 +
            // 3 <= 10 and fails, so it can't wrap to the next row.
            return start >= 0 && start < SIZE * SIZE
                    && (vertical ? row + length <= SIZE : column + length <= SIZE);
        }
    }

    /** A flotilla of placed ships. */
    public static final class Fleet {
        public final List<Ship> ships;

        Fleet(List<Ship> ships) {
            // A canonical order, so the same board always seals the same.
            List<Ship> s = new ArrayList<>(ships);
            // Longest first, ties by start square; toBytes and parse both rely on this order.
            s.sort(Comparator.comparingInt((Ship x) -> -x.length)
                    .thenComparingInt(x -> x.start));
            // The list is unmodifiable, so a fleet can't change after it's sealed.
            this.ships = List.copyOf(s);
        }

        /** The ship on a square, or null. */
        public Ship at(int square) {
            for (Ship s : ships) for (int q : s.squares()) if (q == square) return s;
            return null;
        }

        /**
         * The legal fleet: the right ships, on the board, none touching another
         * not even diagonally.
         */
        public boolean legal() {
            int[] lengths = ships.stream().mapToInt(s -> s.length).sorted().toArray();
            int[] want = SHIPS.clone();
            Arrays.sort(want);
            // The lengths must equal the standard flotilla as a multiset before placement is
            // checked.
            if (!Arrays.equals(lengths, want)) return false;

            int[] owner = new int[SIZE * SIZE];
            Arrays.fill(owner, -1);
            for (int i = 0; i < ships.size(); i++) {
                Ship s = ships.get(i);
                if (!s.fits()) return false;
                for (int q : s.squares()) {
                    if (owner[q] >= 0) return false; // two ships on one square
                    owner[q] = i;
                }
            }
            // no touching, diagonals included
            for (int q = 0; q < SIZE * SIZE; q++) {
                if (owner[q] < 0) continue;
                int c = q % SIZE, r = q / SIZE;
                for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                    int nc = c + dc, nr = r + dr;
                    if (nc < 0 || nc >= SIZE || nr < 0 || nr >= SIZE) continue;
                    int o = owner[nr * SIZE + nc];
                    if (o >= 0 && o != owner[q]) return false;
                }
            }
            return true;
        }

        /** One byte per ship, in the fleet's canonical order. */
        public byte[] toBytes() {
            byte[] out = new byte[ships.size()];
            for (int i = 0; i < out.length; i++) {
                Ship s = ships.get(i);
                // Fits one byte because start is at most 99: 99 * 2 + 1 = 199 < 256.
                out[i] = (byte) (s.start * 2 + (s.vertical ? 1 : 0));
            }
            return out;
        }

        /** Reads {@link #toBytes()}, lengths taken from {@link #SHIPS}; null on a wrong size. */
        public static Fleet fromBytes(byte[] data) {
            if (data == null || data.length != SHIPS.length) return null;
            List<Ship> ships = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                // Masked to 0..255 so values past 127 don't turn negative.
                int v = data[i] & 0xff;
                // Lengths come from position: this relies on toBytes writing ships in canonical
                // order, which for the standard flotilla is SHIPS order.
                ships.add(new Ship(SHIPS[i], v / 2, v % 2 == 1));
            }
            return new Fleet(ships);
        }

        /** "A1-A5 C2-E2 ...": each ship's outer squares. */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Ship s : ships) {
                int[] q = s.squares();
                if (sb.length() > 0) sb.append(' ');
                sb.append(name(q[0])).append('-').append(name(q[q.length - 1]));
            }
            return sb.toString();
        }

        /** Parses {@link #text()}; null when unreadable or not the standard flotilla. */
        public static Fleet parse(String text) {
            if (text == null) return null;
            List<Ship> ships = new ArrayList<>();
            for (String part : text.trim().split("\\s+")) {
                String[] ends = part.split("-");
                if (ends.length != 2) return null;
                int a = square(ends[0]), b = square(ends[1]);
                if (a < 0 || b < 0) return null;
                int lo = Math.min(a, b), hi = Math.max(a, b);
                // A ship whose ends share a column is vertical; a single square counts as vertical
                // with length 1.
                boolean vertical = lo % SIZE == hi % SIZE;
                if (!vertical && lo / SIZE != hi / SIZE) return null;
                // E.g. C2-E2 gives hi - lo = 2, length 3; A1-A5 gives (40 - 0) / 10 + 1 = 5.
                int length = (vertical ? (hi - lo) / SIZE : hi - lo) + 1;
                ships.add(new Ship(length, lo, vertical));
            }
            // The fleet sorts its ships longest first, so the lengths compare
            // directly against the standard flotilla.
            Fleet f = new Fleet(ships);
            int[] lengths = f.ships.stream().mapToInt(s -> s.length).toArray();
            // This checks the lengths only; placement and touching are left to legal().
            return Arrays.equals(lengths, SHIPS) ? f : null;
        }
    }

    /** A random legal fleet, by rejection. */
    public static Fleet randomFleet(Random random) {
        for (;;) {
            List<Ship> ships = new ArrayList<>();
            for (int length : SHIPS) {
                Ship placed = null;
                // After 200 failed tries for one ship the whole fleet restarts, since earlier
                // ships may have left no room.
                for (int attempt = 0; attempt < 200 && placed == null; attempt++) {
                    Ship s = new Ship(length, random.nextInt(SIZE * SIZE), random.nextBoolean());
                    List<Ship> trial = new ArrayList<>(ships);
                    trial.add(s);
                    if (s.fits() && placesWell(trial)) placed = s;
                }
                if (placed == null) { ships = null; break; }
                ships.add(placed);
            }
            if (ships != null) return new Fleet(ships);
        }
    }

    /** Small boards: just test every pair. */
    private static boolean placesWell(List<Ship> ships) {
        for (int i = 0; i < ships.size(); i++) for (int j = i + 1; j < ships.size(); j++) {
            for (int a : ships.get(i).squares()) for (int b : ships.get(j).squares()) {
                // Two squares at most one apart in both row and column touch, diagonals included,
                // so one check covers overlap and adjacency.
                if (Math.abs(a % SIZE - b % SIZE) <= 1 && Math.abs(a / SIZE - b / SIZE) <= 1)
                    return false;
            }
        }
        return true;
    }

    public static byte[] newSalt(Random random) {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        return salt;
    }

    /** The seal of a fleet, as URL-safe base64. */
    public static String seal(Fleet fleet, byte[] salt) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(SEAL_LABEL);
            sha.update(fleet.toBytes());
            sha.update(salt);
            // The digest is cut to SEAL_BYTES (16) and then base64-encoded without padding.
            return encode(Arrays.copyOf(sha.digest(), SEAL_BYTES));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is guaranteed by the spec
        }
    }

    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Null if not base64 at all. */
    public static byte[] decode(String text) {
        try { return Base64.getUrlDecoder().decode(text); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** What answering this shot honestly looks like, for the checker too. */
    public static String answer(Fleet fleet, List<Integer> earlierShots, int shot) {
        Ship s = fleet.at(shot);
        if (s == null) return MISS;
        List<Integer> hits = new ArrayList<>(earlierShots);
        hits.add(shot);
        // A hit on a ship still afloat reports just "h"; sinking is reported only once all its
        // squares are among the shots.
        for (int q : s.squares()) if (!hits.contains(q)) return HIT;
        for (Ship other : fleet.ships) for (int q : other.squares())
            if (!hits.contains(q)) return sunk(s.length);
        return LAST;
    }

    /**
     * True when the revealed fleet is legal, matches its seal, and every shot
     * was answered the way this fleet honestly answers it; {@code answers[i]}
     * answers {@code shots[i]}.
     */
    public static boolean verify(Fleet fleet, byte[] salt, String seal, List<Integer> shots, List<String> answers) {
        if (fleet == null || salt == null || seal == null || !fleet.legal()) return false;
        // Seals are compared as encoded text, so the seal given must be in the same unpadded
        // URL-safe form.
        if (!seal(fleet, salt).equals(seal)) return false;
        for (int i = 0; i < shots.size(); i++)
            if (!answer(fleet, shots.subList(0, i), shots.get(i)).equals(answers.get(i))) return false;
        return true;
    }
}
