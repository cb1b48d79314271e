package md.cts.pkcs11.providers.workers;

import java.util.UUID;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Base of the workers that the schedulers run. Each worker has a session id, under which the
 * scheduler keeps its result and PinDistributor its PIN.
 */
public abstract class AbstractWorker<T extends WorkerResult> implements Callable<WorkerResult> {

    protected String sessionId;

    /**
     * Creates a worker with a new unique session id.
     */
    protected AbstractWorker() {
        this(UUID.randomUUID().toString());
    }

    protected AbstractWorker(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public abstract T call() throws OperationFailedException, InvalidPinException;
}
