package nl.norlavo.wisp.contacts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContactCardTest {
    @Test
    void formatsAndParsesACardAndRefusesWhatIsNotOne() {
        List<ContactCard.Number> numbers = List.of(
                new ContactCard.Number("+31 6 1234 5678", "mobile"), new ContactCard.Number("020-1234567", null));
        String text = ContactCard.format(" Ann\nB ", numbers);
        assertEquals("☎\ufe0f Ann B\n+31 6 1234 5678 · mobile\n020-1234567", text);
        ContactCard card = ContactCard.parse(text);
        assertEquals("Ann B", card.name);
        assertEquals(numbers, card.numbers);
        assertEquals("112", ContactCard.parse("☎ X\r\n112").numbers.get(0).number());

        ContactCard.Number one = new ContactCard.Number("112", null);
        assertNull(ContactCard.format("  ", List.of(one)));
        assertNull(ContactCard.format("X", List.of(one, one, one, one)));
        assertNull(ContactCard.format("X", List.of(new ContactCard.Number("12", null))));
        assertNull(ContactCard.format("X", List.of(new ContactCard.Number("1+12", null))));
        assertNull(ContactCard.parse("☎X\n112"));
        assertNull(ContactCard.parse("☎ X\n\n112"));
        assertNull(ContactCard.parse("☎ X\n112 · " + "l".repeat(31)));
        assertNull(ContactCard.parse("☎ X\n112" + " ".repeat(400)));
        assertNull(ContactCard.parse("X\n112"));
    }
}
