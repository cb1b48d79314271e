/*
 * Checks that a scheduler obtained by name runs workers and hands back their results, and that a
 * worker's own exception comes out of getResult unchanged rather than wrapped. A factory builds a
 * worker that either returns a fixed model or throws the exception it was given. The test
 * schedules three such workers on one scheduler and reads each result by the id that
 * scheduleWorker returned.
 */
package md.cts.cryptography.schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWorker;

import org.junit.Test;

public class SchedulerTest {

    /**
     * failure picks the outcome: an OperationFailedException or an InvalidPinException is thrown
     * as it is, and null or any other exception type yields a result whose file is "done".
     */
    private static AbstractWorker<SafeDeleteResponseModel> worker(final Exception failure) {
        return new AbstractWorker<SafeDeleteResponseModel>() {
            @Override
            public SafeDeleteResponseModel call() throws OperationFailedException, InvalidPinException {
                if (failure instanceof OperationFailedException) {
                    throw (OperationFailedException) failure;
                }
                if (failure instanceof InvalidPinException) {
                    throw (InvalidPinException) failure;
                }
                return new SafeDeleteResponseModel("done");
            }
        };
    }

    @Test
    public void returnsResultAndUnwrapsWorkerExceptions() throws Exception {
        Scheduler scheduler = SchedulerManager.get("test");
        String id = scheduler.scheduleWorker(worker(null));
        assertEquals("done", scheduler.getResult(id, SafeDeleteResponseModel.class).getFile());

        OperationFailedException failed = new OperationFailedException("exception.general.io_exception");
        try {
            scheduler.getResult(scheduler.scheduleWorker(worker(failed)), SafeDeleteResponseModel.class);
            fail();
        } catch (OperationFailedException ex) {
            // Passing needs getResult to rethrow an exception equal to the one the worker threw,
            // not a wrapper such as an ExecutionException.
            assertEquals(failed, ex);
        }
        InvalidPinException pin = new InvalidPinException();
        try {
            scheduler.getResult(scheduler.scheduleWorker(worker(pin)), SafeDeleteResponseModel.class);
            fail();
        } catch (InvalidPinException ex) {
            // The same holds for the second checked type the worker declares.
            assertEquals(pin, ex);
        }
    }
}
