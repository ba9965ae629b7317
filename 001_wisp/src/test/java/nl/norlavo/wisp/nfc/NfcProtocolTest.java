package nl.norlavo.wisp.nfc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NfcProtocolTest {
    /** The phone playing the card: its CardSession, answering a finish with {@code reason} (0 = OK). */
    private static NfcProtocol.Transceiver card(NfcProtocol.CardSession s, int reason) {
        return apdu -> {
            byte[] r = s.process(apdu);
            return r != null ? r : NfcProtocol.CardSession.finishReply(reason == 0, reason);
        };
    }

    @Test
    void readerPullsTheInitAndPushesTheResponseThroughACardSession() throws IOException {
        byte[] init = new byte[450], response = new byte[300];
        Arrays.fill(init, (byte) 7);
        init[449] = 9;
        Arrays.fill(response, (byte) 5);
        response[299] = 1;
        NfcProtocol.CardSession s = new NfcProtocol.CardSession(init);
        assertArrayEquals(init, NfcProtocol.readInit(card(s, 0)));
        assertNull(s.finishedResponse());
        NfcProtocol.sendResponse(card(s, 0), response);
        assertArrayEquals(response, s.finishedResponse());

        NfcProtocol.CardSession refusing = new NfcProtocol.CardSession(init);
        NfcProtocol.readInit(card(refusing, 42));
        assertEquals(42, assertThrows(NfcProtocol.RemoteFailure.class,
                () -> NfcProtocol.sendResponse(card(refusing, 42), response)).reason);
        // Without a select the card refuses the PUT: a plain error, not a rejection.
        IOException e = assertThrows(IOException.class,
                () -> NfcProtocol.sendResponse(card(new NfcProtocol.CardSession(init), 0), response));
        assertFalse(e instanceof NfcProtocol.RemoteFailure);
        assertThrows(IOException.class, () -> NfcProtocol.readInit(a -> NfcProtocol.CardSession.notReady()));
    }
}
