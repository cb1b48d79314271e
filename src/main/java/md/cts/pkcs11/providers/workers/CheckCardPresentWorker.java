/*
 * Reports whether the reader's slot holds a token and, when it does, builds a Card from it,
 * attaches it to the reader and flags the reader as readable. Slot information that cannot be read
 * counts as no card. A card whose information cannot be read still counts as present, but the
 * reader is flagged as unreadable.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.providers.workers.results.IsCardPresentResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the reader holds a card. A present card is given to the reader, which is marked
 * readable when the card's information could be read.
 */
public class CheckCardPresentWorker extends PKCS11Worker<IsCardPresentResult> {

    private static final Logger logger = LoggerFactory.getLogger(CheckCardPresentWorker.class);

    public CheckCardPresentWorker(CardReader reader) {
        super(reader);
    }

    @Override
    public IsCardPresentResult call() {
        Slot slot = reader.getSlot();
        try {
            // Unreadable slot information is reported as an empty slot, so callers see no card
            // rather than an error.
            if (!slot.getSlotInfo().isTokenPresent()) {
                return new IsCardPresentResult(false);
            }
        } catch (TokenException ex) {
            logger.warn("Slot information cannot be read", ex);
            return new IsCardPresentResult(false);
        }
        try {
            Token token = slot.getToken();
            if (token == null) {
                return new IsCardPresentResult(false);
            }
            Card card = new Card(token);
            card.setReader(reader);
            card.readTokenInfo();
            reader.setCard(card);
            reader.setReadable(true);
        } catch (TokenException | InvalidCardException ex) {
            logger.warn("Card cannot be read", ex);
            reader.setReadable(false);
        }
        return new IsCardPresentResult(true);
    }
}
