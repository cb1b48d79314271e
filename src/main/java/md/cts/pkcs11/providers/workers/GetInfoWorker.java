/*
 * Asks the PKCS#11 module for its general information block and wraps it in a GetInfoResult. A
 * TokenException is logged and turned into a null result rather than being thrown, so callers must
 * treat null as a failed query.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the Library description, the Manufacturer information
 * and the version of the PKCS#11 module
 */
public class GetInfoWorker extends AbstractWorker<GetInfoResult> {

    private static final Logger logger = LoggerFactory.getLogger(GetInfoWorker.class);
    private final Module pkcs11module;

    public GetInfoWorker(Module module) {
        pkcs11module = module;
    }

    @Override
    public GetInfoResult call() throws OperationFailedException, InvalidPinException {
        Info info;
        try {
            // This single call to the module supplies everything that GetInfoResult holds.
            info = pkcs11module.getInfo();
        } catch (TokenException ex) {
            logger.error("GetInfoResult call() TokenException ", ex);
            // A null return, not an exception, signals a failed query to the caller.
            return null;
        }
        return new GetInfoResult(info);
    }
}
