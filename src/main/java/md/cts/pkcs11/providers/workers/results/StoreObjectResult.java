package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * Worker result of storing an object on a card.
 */
public class StoreObjectResult implements WorkerResult {

    /**
     * @param result what the store worker hands over; nothing reads it
     */
    public StoreObjectResult(byte[] result) {
    }
}
