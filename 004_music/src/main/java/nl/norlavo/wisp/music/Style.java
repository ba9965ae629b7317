/*
 * Gives each generated style a unique numeric code, 0x01 to 0x0F, and a label; of() maps a code
 * back to its style.
 */
package nl.norlavo.wisp.music;

/**
 * The styles that can be generated, each with a numeric code and a readable label.
 */
public enum Style {

    LOUNGE(0x01, "Lounge"),
    JAZZ(0x02, "Jazz"),
    DRUM_AND_BASS(0x03, "Drum and bass"),
    DUBSTEP(0x04, "Dubstep"),
    PUNK_ROCK(0x05, "Punk rock"),
    GYPSY_PUNK(0x06, "Gypsy punk"),
    LOFI_HIP_HOP(0x07, "Lo-fi hip hop"),
    CHIPTUNE(0x08, "Chiptune"),
    SYNTHWAVE(0x09, "Synthwave"),
    CUMBIA(0x0A, "Cumbia"),
    REGGAETON(0x0B, "Reggaeton"),
    DISCO(0x0C, "Disco funk"),
    HOUSE(0x0D, "House"),
    REGGAE(0x0E, "Reggae"),
    SURF_ROCK(0x0F, "Surf rock");

    public final int    code;
    public final String label;

    Style(int code, String label) {
        this.code  = code;
        this.label = label;
    }

    /**
     * Scans values() in declaration order. A code with no style, such as 0 or 0x10, returns null,
     * so callers must check.
     */
    public static Style of(int code) {
        for (Style s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        return null; // unknown code
    }
}
