/*
 * Initializes the PKCS#11 module and returns no result. If the module reports it is already
 * initialized, that counts as success. Any other token error becomes an OperationFailedException.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;

/**
 * Initializes the library
 */
public class PKCS11InitializeWorker extends AbstractWorker<WorkerResult> {

    private final Module pkcs11module;

    public PKCS11InitializeWorker(Module module) {
        pkcs11module = module;
    }

    @Override
    public GetInfoResult call() throws OperationFailedException {
        try {
            // Null passes no initialization arguments, so the module uses its defaults.
            pkcs11module.initialize(null);
        } catch (TokenException ex) {
            String message = ex.getMessage();
            // A repeat initialization is reported with this message, which is treated as success
            // so the worker can be run more than once.
            if (message.equalsIgnoreCase("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
                return null;
            }
            throw new OperationFailedException("The PKCS#11 module could not be initialized", ex);
        }
        // Every successful path returns null, so callers get no data back from this worker.
        return null;
    }
}
