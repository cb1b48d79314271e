package md.cts.cryptography.schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler for sequential execution of tasks.
 *
 *
 */
public final class Scheduler {

    private static final Logger logger = LoggerFactory.getLogger(Scheduler.class);

    /**
     * Maps session Id for each scheduled task
     */
    private final Map<String, Future<WorkerResult>> taskSessions = new HashMap<>();

    /**
     * An {@link Executor} that schedules all submitted tasks on the same queue so
     * that they can be executed sequentially
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Registers and runs a new worker for the scheduler for sequential execution. A
     * {@link FutureTask} is created and passed to the {@link Executor} which
     * executes all the tasks on the same queue. The return value is the session id
     * associated with the task, which can be used to get the results.
     *
     * @param worker The {@link AbstractWorker} to be scheduled
     * @return The registered worker session
     */
    public String scheduleWorker(final AbstractWorker<? extends WorkerResult> worker) {
        final String sessionId = worker.getSessionId();

        // create FutureTask for the worker
        final FutureTask<WorkerResult> task = new FutureTask<WorkerResult>(worker);

        // run all tasks on the same queue
        executor.execute(task);

        // associate the session id with the corresponding task
        taskSessions.put(sessionId, task);

        return sessionId;
    }

    /**
     * Removes the {@link Future} associated with the provided session id from
     * the task session map.
     *
     * @param sessionId Executed worker session Id
     */
    public void cleanupWorker(final String sessionId) {
        taskSessions.remove(sessionId);
    }

    /**
     * Returns the result value of the task associated with the provided session id.
     *
     * @param sessionId Executed worker session Id
     * @return The result value of the worker associated with the provided session
     * id
     */
    public Future<WorkerResult> getResult(final String sessionId) {
        return taskSessions.get(sessionId);
    }

    /**
     * Waits for the task associated with the provided session id and returns its
     * result cast to the given type, rethrowing known worker exceptions.
     */
    public <T extends WorkerResult> T getResult(final String sessionId, Class<T> type)
            throws OperationFailedException, InvalidPinException, ClassCastException {
        final Future<WorkerResult> task = taskSessions.get(sessionId);

        try {
            return type.cast(task.get());
        } catch (InterruptedException ex) {
            logger.error("Scheduler getResult InterruptedException", ex);
            throw new OperationFailedException(ex);
        } catch (ExecutionException ex) {
            logger.error("Scheduler getResult ExecutionException", ex);
            // Known worker exceptions are rethrown unwrapped so callers can react to a wrong PIN
            // or a failed operation directly. Anything else is wrapped.
            if (ex.getCause() instanceof OperationFailedException) {
                throw (OperationFailedException) ex.getCause();
            }
            if (ex.getCause() instanceof InvalidPinException) {
                throw (InvalidPinException) ex.getCause();
            }
            throw new OperationFailedException(ex);
        }
    }
}
