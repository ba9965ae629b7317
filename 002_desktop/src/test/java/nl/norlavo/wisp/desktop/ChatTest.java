/*
 * Drives the chat actions of the window and the command line on one encrypted alice–bob pair that
 * every test in the class shares: quoting a reply, reacting and taking a reaction back, deleting
 * for oneself, naming and unread counts, drafts, and search. The refs helper builds rows the way
 * ThreadPanel does and resolves quotes and reactions to row ids. Each test uses its own texts, so
 * find and arrived can tell its messages apart from those of other tests.
 */
package nl.norlavo.wisp.desktop;

import static nl.norlavo.wisp.desktop.TwoProfiles.A;
import static nl.norlavo.wisp.desktop.TwoProfiles.B;
import static nl.norlavo.wisp.desktop.TwoProfiles.arrived;
import static nl.norlavo.wisp.desktop.TwoProfiles.chat;
import static nl.norlavo.wisp.desktop.TwoProfiles.encrypted;
import static nl.norlavo.wisp.desktop.TwoProfiles.find;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.engine.ChatRefs;
import nl.norlavo.wisp.engine.Reply;
import nl.norlavo.wisp.search.TextSearch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat actions of the window and the command line, in one encrypted chat. */
class ChatTest {
    @TempDir static Path dir;
    static TwoProfiles p;

    @BeforeAll
    static void encrypt() throws Exception {
        p = encrypted(dir);
    }

    @AfterAll
    static void close() throws Exception {
        p.close();
    }

    /** ThreadPanel's matching of quotes and reactions to rows. */
    static ChatRefs.Result refs(WispDesktop w, String other) {
        List<ChatRefs.Row> rows = new ArrayList<>();
        // Rows whose status is 3 take no part in matching.
        for (DesktopStore.Message m : chat(w, other))
            if (m.status != 3) rows.add(new ChatRefs.Row(m.id, m.outgoing, content(m), Reply.refOf(m.attachment)));
        return ChatRefs.resolve(rows, w.reactions(other));
    }

    static byte[] content(DesktopStore.Message m) {
        // A null body counts as empty, so rows that carry only an attachment still get content to
        // match on.
        return Reply.content(m.body == null ? "" : m.body, null, m.attachment);
    }

    @Test
    void replyQuotesTheMessageOnTheOtherSide() throws Exception {
        p.alice.send(B, "Lunch at noon?");
        DesktopStore.Message asked = arrived(p.bob, A, "Lunch at noon?");
        assertTrue(asked.encrypted);
        // Bob builds the quote from his own incoming copy; alice must resolve it to her own
        // outgoing row.
        assertTrue(p.bob.sendReply(A, "Yes, see you", Reply.ref(asked.outgoing, content(asked))));
        DesktopStore.Message reply = arrived(p.alice, B, "Yes, see you");
        assertTrue(reply.encrypted);
        // quoted maps the id of the replying row to the id of the row it quotes.
        assertEquals(find(p.alice, B, "Lunch at noon?").id, refs(p.alice, B).quoted.get(reply.id));
    }

    @Test
    void reactionArrivesAndCanBeTakenBack() throws Exception {
        p.bob.send(A, "Made it home");
        DesktopStore.Message got = arrived(p.alice, B, "Made it home");
        // The reference is built from alice's copy of bob's text; bob's side matches it to his own
        // outgoing row.
        byte[] ref = Reply.ref(got.outgoing, content(got));
        p.alice.react(B, ref, "\u2764");
        assertTrue(p.alice.sendReactions(B));
        // Bob's row id is the key under which the reaction must show up.
        long sent = find(p.bob, A, "Made it home").id;
        TwoProfiles.await("the reaction", () -> refs(p.bob, A).reactions.containsKey(sent));
        assertEquals("\u2764", refs(p.bob, A).reactions.get(sent).get(0).emoji);
        // An empty emoji takes it back, on the other side too.
        p.alice.react(B, ref, "");
        assertTrue(p.alice.sendReactions(B));
        TwoProfiles.await("the reaction gone", () -> !refs(p.bob, A).reactions.containsKey(sent));
    }

    @Test
    void deleteForMeRemovesYourCopy() throws Exception {
        p.alice.send(B, "Oops, wrong chat");
        arrived(p.bob, A, "Oops, wrong chat");
        // Only alice's copy goes; bob's copy is left untouched.
        p.alice.store.deleteMessage(find(p.alice, B, "Oops, wrong chat").id);
        assertNull(find(p.alice, B, "Oops, wrong chat"));
    }

    @Test
    void namesChatsAndShow() throws Exception {
        p.alice.send(B, "Are you coming?");
        arrived(p.bob, A, "Are you coming?");
        // Cli's name and the window's Name… store it; every notation of the number gets it.
        p.bob.store.setName(p.bob.normalize(A), "Alice");
        // The name is stored under the normalised number and is still found through the other
        // notation "0611111111".
        assertEquals("Alice", p.bob.nameOf("0611111111"));
        List<WispDesktop.Conversation> chats = p.bob.conversations();
        // Exactly one chat, because these profiles only ever write to each other.
        assertEquals(1, chats.size());
        WispDesktop.Conversation c = chats.get(0);
        assertEquals("Alice", c.name);
        assertEquals("Are you coming?", c.latest.body);
        assertTrue(c.latest.encrypted);
        // The incoming text has not been read yet, so unread must be above zero until markRead.
        assertTrue(c.unread > 0);
        // Cli's show marks the chat read.
        p.bob.store.markRead(p.bob.sameNumber(p.bob.normalize(A)));
        assertEquals(0, p.bob.conversations().get(0).unread);
    }

    @Test
    void draftIsKeptUntilEmptied() {
        p.bob.saveDraft(A, "Half a tho");
        assertEquals("Half a tho", p.bob.draft(A));
        assertEquals("Half a tho", p.bob.conversations().get(0).draft);
        // A draft of only spaces removes it, so draft then returns null.
        p.bob.saveDraft(A, "  ");
        assertNull(p.bob.draft(A));
    }

    @Test
    void searchFindsTextsOfBothSidesIgnoringCaseAndAccents() throws Exception {
        p.alice.send(B, "Caf\u00e9 at eight");
        p.bob.send(A, "The CAFE is closed");
        arrived(p.bob, A, "Caf\u00e9 at eight");
        arrived(p.alice, B, "The CAFE is closed");
        // As ThreadPanel indexes the chat: every visible message of every notation.
        List<TextSearch.Entry> entries = new ArrayList<>();
        // Integer.MAX_VALUE keeps every message; visible decides which of them the chat shows.
        for (DesktopStore.Message m : p.bob.visible(A, p.bob.store.messages(p.bob.sameNumber(A), Integer.MAX_VALUE)))
            entries.add(new TextSearch.Entry(m.id, m.body));
        TextSearch.Prepared chat = TextSearch.prepare(entries);
        assertEquals(Set.of(find(p.bob, A, "Caf\u00e9 at eight").id, find(p.bob, A, "The CAFE is closed").id),
                Set.copyOf(TextSearch.messagesWith(chat, " cafe ")));
        assertEquals(List.of(), TextSearch.messagesWith(chat, "tea"));
    }
}
