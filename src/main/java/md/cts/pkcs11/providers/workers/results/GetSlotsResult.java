/*
 * Carries the PKCS#11 slots found by a worker as its result; the no-argument constructor leaves
 * the array null until setSlots is called.
 */
package md.cts.pkcs11.providers.workers.results;

import iaik.pkcs.pkcs11.Slot;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class GetSlotsResult implements WorkerResult {

    private Slot[] slots = null;

    public GetSlotsResult() {

    }

    public GetSlotsResult(Slot[] slots) {
        this.slots = slots;
    }

    public Slot[] getSlots() {
        return this.slots;
    }

    public void setSlots(Slot[] slots) {
        this.slots = slots;
    }
}
