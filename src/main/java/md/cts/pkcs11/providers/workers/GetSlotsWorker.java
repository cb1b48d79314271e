/*
 * Lists the module's slots that currently hold a token and wraps them in a GetSlotsResult. A
 * TokenException is logged and gives a null result instead of an exception, so callers must check
 * for null.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetSlotsResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSlotsWorker extends AbstractWorker<GetSlotsResult> {

    private static final Logger logger = LoggerFactory.getLogger(GetSlotsWorker.class);
    private final Module pkcs11module;

    public GetSlotsWorker(Module module) {
        pkcs11module = module;
    }

    @Override
    public GetSlotsResult call() throws OperationFailedException, InvalidPinException {
        Slot[] slots;
        try {
            // Passing true limits the list to slots with a token present; empty readers are left
            // out.
            slots = pkcs11module.getSlotList(true);
        } catch (TokenException ex) {
            logger.error("GetSlotsResult call() TokenException ", ex);
            // Null here means the slot query failed, as distinct from an empty list.
            return null;
        }
        return new GetSlotsResult(slots);
    }
}
