/*
 * Tests a file-backed card module. Each test writes card files into a fresh temporary folder,
 * mostly through TestStores.card, and opens that folder as a module path with CardSelector or, in
 * the event test, with CardReaderManager. Insertion and removal are reported on listener threads,
 * so that test collects events in a thread-safe list and polls it. The PIN tests depend on state
 * that persists between calls on one Card object and, in the last test, between two modules opened
 * over the same folder.
 */
package md.cts.pkcs11.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.testutil.TestStores;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The soft card behind the PKCS#11 stand-in: insertion and removal, card information, PIN rules.
 */
public class SoftCardTest {

    /**
     * The PIN and PUK accepted by cards written through TestStores.card: the first changePin with
     * PIN succeeds, and resetPin with PUK unlocks a locked card.
     */
    static final char[] PIN = "1234".toCharArray();
    static final char[] PUK = "12345678".toCharArray();

    /**
     * Each test gets its own folder, deleted afterwards, so card files of one test never appear
     * under another test's module path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The reader of the only card in the folder, checked for its card. */
    static CardReader reader(String modulePath) throws Exception {
        // The first reader is taken; with a single card file in the folder it is that card's
        // reader, and an empty reader set throws NoSuchElementException here.
        CardReader reader = new CardSelector(modulePath).getAllReaders().iterator().next();
        assertTrue(reader.checkCardPresent());
        return reader;
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), and stops as soon as the list holds
     * count events; the final assert shows the actual size when the wait ran out.
     */
    private static void await(List<CardReaderEvent> events, int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(100);
        }
        assertTrue("events: " + events.size(), events.size() >= count);
    }

    @Test
    public void loadedDriverReportsInsertedAndRemovedCards() throws Exception {
        File dir = tmp.newFolder();
        File one = TestStores.card(dir, "one");
        // Copy-on-write because the observer adds from listener threads while this thread reads
        // the size and the elements.
        List<CardReaderEvent> events = new CopyOnWriteArrayList<>();
        CardActionObserver observer = events::add;
        // The manager is a shared instance, so the finally block stops the listeners, drops the
        // driver and unregisters the observer, leaving no state for other tests.
        CardReaderManager manager = CardReaderManager.getInstance();
        manager.registerCardActionObserver(observer);
        try {
            manager.loadDriver(dir.getPath());
            manager.startListeners();
            // The card already in the folder when listening starts gives the first event,
            // INSERTED.
            await(events, 1);
            assertEquals(CardReaderEvent.Action.INSERTED, events.get(0).getAction());
            assertEquals("Test card", events.get(0).getReader().getCard().getName());

            // Deleting the card file is the removal; the REMOVED event must name the same reader
            // id as the insertion.
            assertTrue(one.delete());
            await(events, 2);
            assertEquals(CardReaderEvent.Action.REMOVED, events.get(1).getAction());
            assertEquals(events.get(0).getReader().getId(), events.get(1).getReader().getId());

            // a card put in while listening is found by the monitor, in a slot of its own
            File two = TestStores.card(dir, "two");
            await(events, 3);
            assertEquals(CardReaderEvent.Action.INSERTED, events.get(2).getAction());
            assertFalse(events.get(0).getReader().getId().equals(events.get(2).getReader().getId()));
            // removed again, so that no remove monitor is left running
            assertTrue(two.delete());
            await(events, 4);
            assertEquals(CardReaderEvent.Action.REMOVED, events.get(3).getAction());

            // an unreadable card, then a readable one in its place, is reported once readable
            File three = new File(dir, "three.card");
            try (FileWriter w = new FileWriter(three)) {
                w.write("label=No PIN\nserial=9\n");
            }
            // The pause gives the monitor time to see the unreadable file before it is deleted and
            // a readable card is written under the same name.
            Thread.sleep(1500);
            assertTrue(three.delete());
            TestStores.card(dir, "three");
            await(events, 5);
            assertEquals(CardReaderEvent.Action.INSERTED, events.get(4).getAction());
            assertTrue(three.delete());
            // Waiting for the sixth event, the removal of the readable card, keeps that removal
            // from racing with the shutdown in the finally block.
            await(events, 6);
        } finally {
            manager.stopListening();
            manager.removeDriver(dir.getPath());
            manager.removeCardActionObserver(observer);
        }
    }

    @Test
    public void pinChangeAndResetReportOtherCardErrors() throws Exception {
        File dir = tmp.newFolder();
        File file = TestStores.card(dir, "gone");
        // The Card is taken while its file exists; the file is then deleted and the object kept.
        Card card = reader(dir.getPath()).getCard();
        assertTrue(file.delete());
        try {
            card.changePin(PIN, "4321".toCharArray());
            fail("PIN changed on a removed card");
        } catch (Exception expected) {
            // The thrown type is not checked; only the wrapped cause must carry the PKCS#11 return
            // value name.
            assertEquals("CKR_DEVICE_REMOVED", expected.getCause().getMessage());
        }
        try {
            card.resetPin(PUK, "4321".toCharArray());
            fail("PIN reset on a removed card");
        } catch (Exception expected) {
            assertEquals("CKR_DEVICE_REMOVED", expected.getCause().getMessage());
        }
    }

    @Test
    public void cardInformation() throws Exception {
        File dir = tmp.newFolder();
        TestStores.card(dir, "info");
        CardReader reader = reader(dir.getPath());
        Card card = reader.getCard();
        assertEquals("Test card", card.getName());
        assertEquals("0001", card.getSerialNumber());
        assertFalse(card.isPinLocked());
        assertFalse(card.isPukLocked());
        // A card shares its reader's id, and the reader name ends with the card label in
        // parentheses.
        assertEquals(reader.getId(), card.getId());
        assertTrue(reader.getName().endsWith("(Test card)"));
        // A freshly written card reports all of its private memory as free.
        assertEquals(card.getTotalPrivateMemory(), card.getFreePrivateMemory());

        // The reader id begins with the module path followed by a dash.
        assertTrue(reader.getId().startsWith(dir.getPath() + "-"));
    }

    @Test
    public void cardFileWithoutPinIsPresentButNotReadable() throws Exception {
        File dir = tmp.newFolder();
        // The file has a label and a serial but no PIN entry; reader still finds a card present,
        // yet it is not readable and yields no Card.
        try (FileWriter w = new FileWriter(new File(dir, "broken.card"))) {
            w.write("label=No PIN\nserial=9\n");
        }
        CardReader reader = reader(dir.getPath());
        assertFalse(reader.getReadable());
        assertNull(reader.getCard());
    }

    @Test
    public void pinIsCheckedLockedAfterThreeWrongAndUnlockedWithPuk() throws Exception {
        File dir = tmp.newFolder();
        TestStores.card(dir, "pins");
        Card card = reader(dir.getPath()).getCard();
        // From here on PIN is a wrong PIN and "4321" is the current one.
        card.changePin(PIN, "4321".toCharArray());
        for (int i = 0; i < 2; i++) {
            try {
                card.changePin(PIN, "9999".toCharArray());
                fail("wrong PIN accepted");
            } catch (InvalidPinException expected) {
            }
        }
        // The third wrong PIN in a row locks the card and is itself answered with
        // PinLockedException.
        try {
            card.changePin(PIN, "9999".toCharArray());
            fail("third wrong PIN did not lock");
        } catch (PinLockedException expected) {
        }
        // The lock is seen only after refreshCard reads the card's state again.
        card.refreshCard();
        assertTrue(card.isPinLocked());
        try {
            // Once locked, even the current PIN "4321" is refused.
            card.changePin("4321".toCharArray(), "9999".toCharArray());
            fail("locked PIN accepted");
        } catch (PinLockedException expected) {
        }
        try {
            // A wrong PUK is rejected as an invalid PIN and leaves the card locked.
            card.resetPin("87654321".toCharArray(), "5555".toCharArray());
            fail("wrong PUK accepted");
        } catch (InvalidPinException expected) {
        }
        try {
            // A two-digit new PIN is outside the allowed length, while the four-digit PIN below is
            // accepted.
            card.resetPin(PUK, "55".toCharArray());
            fail("short PIN accepted");
        } catch (Exception expected) {
            assertEquals("CKR_PIN_LEN_RANGE", expected.getCause().getMessage());
        }

        // A correct PUK unlocks the card and sets "5555" as its PIN.
        card.resetPin(PUK, "5555".toCharArray());
        card.refreshCard();
        assertFalse(card.isPinLocked());
        card.changePin("5555".toCharArray(), "6666".toCharArray());
        try {
            // This wrong PIN is the first of the run of three that the module opened below
            // continues.
            card.changePin("5555".toCharArray(), "7777".toCharArray());
            fail("old PIN still accepted");
        } catch (InvalidPinException expected) {
        }
        // PIN and wrong-PIN count live in the card file: a fresh module over it, as in a new run,
        // locks at the third wrong PIN in a row, the one above included
        Card again = reader(dir.getPath() + File.separator + ".").getCard();
        try {
            // The second wrong PIN in a row is refused as invalid, not yet locked.
            again.changePin("0000".toCharArray(), "1111".toCharArray());
            fail("wrong PIN accepted");
        } catch (InvalidPinException expected) {
        }
        try {
            again.changePin("0000".toCharArray(), "1111".toCharArray());
            fail("third wrong PIN in a row did not lock");
        } catch (PinLockedException expected) {
        }
    }
}
