package nl.norlavo.wisp.links;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TrackingLinksTest {
    @Test
    void dropsOnlyTrackingParametersAndKeepsTheRest() {
        assertEquals("see https://a.nl/p?id=7#top.",
                TrackingLinks.clean("see https://a.nl/p?UTM_Source=x&id=7&fbclid=1#top."));
        assertEquals("https://m.youtube.com/watch?v=1 and https://notx.com/?s=2",
                TrackingLinks.clean("https://m.youtube.com/watch?v=1&si=abc and https://notx.com/?s=2"));
        assertEquals("(https://x.com/a)", TrackingLinks.clean("(https://x.com/a?s=20)"));
        assertEquals("https://a.nl/?b=1&&c=2", TrackingLinks.clean("https://a.nl/?b=1&&c=2"));
        String plain = "no links here";
        assertSame(plain, TrackingLinks.clean(plain));
    }
}
