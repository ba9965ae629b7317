/*
 * Checks that plainSmsCount fits 160 characters of plain text in one SMS and needs a second SMS
 * for the 161st.
 */
package nl.norlavo.wisp.desktop.at;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nl.norlavo.wisp.desktop.WispDesktop;

class SmsCountTest {
    @Test
    void aPlainTextPastOneHundredSixtyCharactersTakesTwo() {
        assertEquals(1, WispDesktop.plainSmsCount("a".repeat(160)));
        assertEquals(2, WispDesktop.plainSmsCount("a".repeat(161)));
    }
}
