package nl.norlavo.wisp.engine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An app build: the platform it runs on, its build number and its version name.
 */
public final class AppVersion {

    /** Values of {@link #platform}. */
    public static final int ANDROID = 1;
    public static final int IOS = 2;
    public static final int DESKTOP = 3;

    /** Longest version name, in UTF-8 bytes. */
    public static final int MAX_NAME_BYTES = 24;

    public final int platform;
    public final long build;
    public final String name;

    /**
     * Platform must fit the single byte serialize writes, and zero is refused so parse can reject
     * a leading zero byte; a null name throws NullPointerException here.
     */
    public AppVersion(int platform, long build, String name) {
        if (platform < 1 || platform > 255 || build < 0
                || name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            throw new IllegalArgumentException("Not a version: " + platform + " " + build + " " + name);
        }
        this.platform = platform;
        this.build = build;
        this.name = name;
    }

    /** {@code [platform][build varint][name, the last bytes of the content]}. */
    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(platform);
        long v;
        // Seven bits per byte, low group first, high bit set on every byte but the last; build 300
        // writes 0xAC 0x02.
        for (v = build; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7F) | 0x80);
        out.write((int) v);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // The name has no length prefix: it runs to the end, so nothing may ever be appended after
        // it.
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** {@link #serialize}'s inverse, or null when the bytes are not a valid version. */
    public static AppVersion parse(byte[] data) {
        // At least a platform byte and one varint byte; an empty name is allowed, so two bytes is
        // the shortest valid input.
        if (data.length < 2 || data[0] == 0) return null;
        long build = 0;
        int at = 1;
        for (int shift = 0;; shift += 7) {
            // At most six varint bytes (shifts 0 to 35) are read, so builds of 2^42 and over
            // serialize but never parse back.
            if (at >= data.length || shift > 35) return null;
            int b = data[at++] & 0xFF;
            build |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] name = Arrays.copyOfRange(data, at, data.length);
        // Checked before decoding so an oversized tail is refused without building the string.
        if (name.length > MAX_NAME_BYTES) return null;
        try {
            // The strict decoder throws on malformed UTF-8 rather than substituting, so only exact
            // names round-trip.
            return new AppVersion(data[0] & 0xFF, build,
                    StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(name)).toString());
        } catch (CharacterCodingException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Build numbers are only compared within one platform. */
    public boolean newerThan(AppVersion ours) {
        // A build from another platform, or a missing version, is never newer.
        return ours != null && platform == ours.platform && build > ours.build;
    }

    @Override public boolean equals(Object o) {
        return o instanceof AppVersion v
                && v.platform == platform && v.build == build && v.name.equals(name);
    }

    @Override public int hashCode() {
        return 31 * (31 * platform + Long.hashCode(build)) + name.hashCode();
    }
}
