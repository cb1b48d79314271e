package md.cts.pkcs11.cards.observers;

/**
 * Told when a card is inserted into or removed from a reader.
 */
public interface CardActionObserver {

    void onCardAction(CardReaderEvent cre);
}
