package nl.norlavo.wisp.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionTest {
    private static final byte AAD = Frames.SEALED_AAD;
    private final SecureRandom random = new SecureRandom();

    /** The two sessions of one handshake, initiator first, joined as the engine does. */
    private Session[] pair() throws Exception {
        IdentityKeys alice = IdentityKeys.fromSeed(new byte[32]);
        byte[] seed = new byte[32];
        seed[0] = 1;
        IdentityKeys bob = IdentityKeys.fromSeed(seed);
        Handshake.Pending pending = Handshake.createInit(alice, List.of(), Handshake.unknownTo(), 1_000_000, random);
        Handshake.Result responder = Handshake.respond(bob, Handshake.parseInit(pending.initBytes),
                List.of(), Handshake.unknownTo(), random);
        Handshake.Result initiator = Handshake.complete(alice, pending, responder.responseBytes);
        assertArrayEquals(initiator.session.linkKey(), responder.session.linkKey());
        return new Session[] { initiator.session, responder.session };
    }

    private static String open(Session s, byte[] c) throws GeneralSecurityException {
        return new String(s.decrypt(c, AAD), UTF_8);
    }

    private static byte[] seal(Session s, String text) {
        return s.encrypt(text.getBytes(UTF_8), AAD);
    }

    @Test
    void handshakeSessionsTalkBothWaysResponderFirst() throws Exception {
        Session[] p = pair();
        Session a = p[0], b = p[1];
        assertEquals("hi from b", open(a, seal(b, "hi from b")));
        assertEquals("b again", open(a, seal(b, "b again")));
        assertEquals("hi from a", open(b, seal(a, "hi from a")));
        assertEquals("back to a", open(a, seal(b, "back to a")));
        assertEquals("and to b", open(b, seal(a, "and to b")));
        for (int n : new int[] { 0, 1, 64, 117 - 52, 1000 }) {
            assertEquals(n + 52, a.encrypt(new byte[n], AAD).length);
        }
    }

    @Test
    void outOfOrderOnceOnlyAndStateSurvivesSerializing() throws Exception {
        Session[] p = pair();
        Session b = p[1];
        byte[] early = seal(b, "sent on the first chain");
        assertEquals("a starts", open(b, seal(p[0], "a starts")));
        byte[] m1 = seal(b, "one"), m2 = seal(b, "two"), m3 = seal(b, "three");
        assertEquals("three", open(p[0], m3));
        Session a = Session.deserialize(p[0].serialize());
        assertEquals("one", open(a, m1));
        assertEquals("sent on the first chain", open(a, early));
        for (byte[] again : new byte[][] { m1, m3, early }) {
            assertThrows(GeneralSecurityException.class, () -> a.decrypt(again, AAD));
        }
        assertEquals("two", open(a, m2));
        assertThrows(GeneralSecurityException.class, () -> b.decrypt(seal(b, "own"), AAD));
        byte[] state = b.serialize();
        assertThrows(IOException.class, () -> Session.deserialize(java.util.Arrays.copyOf(state, state.length - 1)));
        assertThrows(IOException.class, () -> Session.deserialize(new byte[] { 7, 0 }));
    }

    @Test
    void anotherSessionsCiphertextFailsAndLeavesStateAlone() throws Exception {
        Session[] p = pair(), q = pair();
        byte[] forQ = seal(q[1], "not for p");
        assertThrows(GeneralSecurityException.class, () -> p[0].decrypt(forQ, AAD));
        assertThrows(GeneralSecurityException.class, () -> p[0].decrypt(seal(p[1], "tampered"), (byte) 0));
        byte[] fromA = seal(p[0], "a");
        fromA[fromA.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> p[1].decrypt(fromA, AAD));
        assertEquals("still fine", open(p[0], seal(p[1], "still fine")));
        assertEquals("both ways", open(p[1], seal(p[0], "both ways")));
    }
}
