/*
 * Worker result holding whether a card is present; the no-argument constructor leaves the flag at
 * its default of false until setCardPresent is called.
 */
package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class IsCardPresentResult implements WorkerResult {

    private boolean cardPresent;

    public IsCardPresentResult() {

    }

    public IsCardPresentResult(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }

    public boolean isCardPresent() {
        return this.cardPresent;
    }

    public void setCardPresent(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }
}
