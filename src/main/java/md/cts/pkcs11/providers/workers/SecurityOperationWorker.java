package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * A worker whose keys and cryptography come from a {@link SecurityOperationProvider}.
 */
public abstract class SecurityOperationWorker<T extends WorkerResult> extends AbstractWorker<T> {

    protected SecurityOperationProvider secProvider;

    public SecurityOperationWorker(SecurityOperationProvider secProvider) {
        this.secProvider = secProvider;
    }
}
