package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * Worker result of storing an object on a card.
 */
public class StoreObjectResult implements WorkerResult {

    private final byte[] result;

    public StoreObjectResult(byte[] result) {
        this.result = result;
    }
}
