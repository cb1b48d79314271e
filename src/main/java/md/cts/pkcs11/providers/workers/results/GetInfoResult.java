/*
 * Carries the module Info from a worker to its caller. The constructor stores the object as
 * passed, and getInfo returns that same object.
 */
package md.cts.pkcs11.providers.workers.results;

import iaik.pkcs.pkcs11.Info;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * Worker result holding the module information.
 */
public class GetInfoResult implements WorkerResult {

    private final Info info;

    public GetInfoResult(Info info) {
        this.info = info;
    }

    public Info getInfo() {
        return info;
    }
}
