/*
 * Feeds OneTimeCode.find sample messages and checks which digits it returns, or null when no code
 * should be found; each call stands alone with no shared state.
 */
package nl.norlavo.wisp.otp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OneTimeCodeTest {
    @Test
    void findsTheCodeClosestToAKeywordAndSkipsDatesPricesAndPhones() {
        assertEquals("4919", OneTimeCode.find("Your Amazon OTP is 4919."));
        // A code split by a space, as in 248 134, is expected back joined as 248134.
        assertEquals("248134", OneTimeCode.find("Ihr Sicherheitscode: 248 134"));
        assertEquals("123456", OneTimeCode.find("G-123456 is your Google verification code"));
        assertEquals("4919", OneTimeCode.find("Order 55555 shipped. Your code is 4919"));
        assertNull(OneTimeCode.find("Order 4919 shipped"));
        assertNull(OneTimeCode.find("Your code will follow in another message; order number 48213"));
        assertNull(OneTimeCode.find("Code valid until 2026-05-01"));
        assertNull(OneTimeCode.find("Pay €1234 with code"));
        assertEquals("482913", OneTimeCode.find("Your mTAN for 1250 EUR to NL91ABNA: 482913"));
        assertNull(OneTimeCode.find("PIN 06123456"));
        assertNull(OneTimeCode.find(null));
    }
}
