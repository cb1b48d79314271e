package md.cts.pkcs11.cards.subjects;

import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

/**
 * Keeps the observers of card actions and tells them about each event.
 */
public interface CardActionSubject {

    void registerCardActionObserver(CardActionObserver observer);

    void removeCardActionObserver(CardActionObserver observer);

    void notifyCardActionObservers(CardReaderEvent cre);
}
