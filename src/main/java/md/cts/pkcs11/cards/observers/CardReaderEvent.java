package md.cts.pkcs11.cards.observers;

import md.cts.pkcs11.cards.CardReader;

/**
 * CardReaderEvent is a small class that carries information about a Card Reader that
 * changes state.
 *
 */
public class CardReaderEvent {

    private final CardReader reader;
    /**
     * The action that has been detected for the reader.
     */
    private final Action action;

    /**
     * Pairs the reader whose state changed with whether a card was inserted or removed; neither
     * can change after construction.
     */
    public CardReaderEvent(CardReader reader, Action action) {
        this.reader = reader;
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public CardReader getReader() {
        return reader;
    }

    public static enum Action {
        REMOVED, INSERTED;
    }
}
