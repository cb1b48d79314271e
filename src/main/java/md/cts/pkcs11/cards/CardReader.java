/*
 * Represents one PKCS#11 slot reached through a CardSelector. It holds the Card in that slot, a
 * lazily cached SlotInfo and a lazily created IAIK JCA provider bound to the slot. Presence checks
 * run a CheckCardPresentWorker on the scheduler named "PKCS11" and read its result. getCard
 * returns the card only once the reader has been marked readable. Equality and hash are based on
 * the slot and its module.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Security;
import java.util.Properties;

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.CheckCardPresentWorker;
import md.cts.pkcs11.providers.workers.results.IsCardPresentResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardReader {

    private static final Logger logger = LoggerFactory.getLogger(CardReader.class);
    private final Slot slot;
    private final CardSelector selector;
    private SlotInfo info = null;
    private IAIKPkcs11 provider;
    private Card card = null;
    /**
     * Null until setReadable is called; getCard unboxes it, so it must be set first.
     */
    private Boolean readable = null;

    public CardReader(Slot slot, CardSelector selector) {

        this.slot = slot;
        this.selector = selector;
    }

    /**
     * Read once; on failure the error is logged and info stays null, so the next call tries again.
     */
    private SlotInfo getSlotInfo() {
        if (this.info == null) {
            try {
                this.info = slot.getSlotInfo();
            } catch (TokenException ex) {
                logger.error("", ex);
            }
        }
        return this.info;
    }

    public Boolean getReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean checkCardPresent() {
        IsCardPresentResult cardPresent;
        CheckCardPresentWorker worker = new CheckCardPresentWorker(this);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        // scheduleWorker returns a session key, under which getResult gives the worker's outcome
        // as IsCardPresentResult.
        String session = scheduler.scheduleWorker(worker);
        try {
            cardPresent = scheduler.getResult(session, IsCardPresentResult.class);
            return cardPresent.isCardPresent();
        } catch (OperationFailedException | InvalidPinException | ClassCastException ex) {
            logger.error("", ex);
            // Any failure or wrong result type is treated as a card being present.
            return true;
        }
    }

    public IAIKPkcs11 getProvider() {
        if (this.provider == null) {
            // SLOT_ID is written into the selector's configuration before the provider is built;
            // Security.addProvider puts it at the end of the JCA provider list.
            Properties providerConfig = this.selector.getProviderConfig();
            providerConfig.setProperty("SLOT_ID", Long.toString(this.slot.getSlotID()));
            this.provider = new IAIKPkcs11(providerConfig);
            Security.addProvider(this.provider);
        }
        return this.provider;
    }

    public String getName() {
        StringBuilder cardName = new StringBuilder();
        if (getSlotInfo() != null) {
            // Reads info directly because getSlotInfo has just filled it; the result looks like
            // "description(label)".
            cardName.append(this.info.getSlotDescription().trim());
            if (this.card != null) {
                cardName.append("(").append(this.card.getName()).append(")");
            }
        } else {
            cardName.append("[No name]");
        }
        return cardName.toString();
    }

    public Card getCard() {
        if (this.readable) {
            return card;
        } else {
            return null;
        }
    }

    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CardReader other = (CardReader) obj;
        // Two readers are equal only if both refer to the same slot of the same module; a null
        // slot or module makes them unequal.
        return this.slot != null && this.slot.getModule() != null && this.slot.equals(other.slot) && this.slot.getModule().equals(other.slot.getModule());
    }

    public String getId() {
        // The selector id, a dash and the numeric slot id, so selector "a" with slot 3 gives
        // "a-3".
        return this.selector.getId() + "-" + this.slot.getSlotID();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines the slot and module hashes, so it agrees with equals: 47 * 7 plus both hashes.
        hash = 47 * hash + this.slot.hashCode() + this.slot.getModule().hashCode();
        return hash;
    }

    public Slot getSlot() {
        return this.slot;
    }

    public void close() {
        // Closes the whole selector, not only this slot, and drops the card.
        this.selector.close();
        this.card = null;
    }

    public CardSelector getSelector() {
        return selector;
    }

}
