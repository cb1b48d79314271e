package md.cts.cryptography.schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to manages multiple scheduler objects, each identified by a name
 * and created on demand.
 *
 *
 */
public final class SchedulerManager {

    /**
     * Default scheduler name.
     */
    private static final String DEFAULT_SCHEDULER_NAME = "DEFAULT SCHEDULER";

    /**
     * Each named scheduler has its own worker thread. Tasks on one scheduler run sequentially,
     * while tasks on different schedulers can run concurrently.
     */
    private static final Logger logger = LoggerFactory.getLogger(SchedulerManager.class);

    private static SchedulerManager instance = null;

    private final Map<String, Scheduler> schedulers;

    /**
     * Lazily creates the shared instance and returns the scheduler with the
     * provided name, creating it if needed.
     */
    public static synchronized Scheduler get(String schedulerName) {
        if (instance == null) {
            instance = new SchedulerManager();
        }
        return instance.ensureScheduler(schedulerName);
    }

    public static Scheduler getDefault() {
        return get(DEFAULT_SCHEDULER_NAME);
    }

    /**
     * Private constructor
     */
    private SchedulerManager() {
        this.schedulers = Collections.synchronizedMap(new HashMap<String, Scheduler>());
        // Created up front so the default scheduler exists before any name is requested.
        this.schedulers.put(DEFAULT_SCHEDULER_NAME, new Scheduler());
    }

    /**
     * Gets the scheduler associated with the provided name and
     * creates one if it does not exist
     *
     * @param name The name of the scheduler
     * @return The scheduler associated with the provided name
     */
    private Scheduler ensureScheduler(final String name) {
        // Check and insert are not atomic on their own, and rely on the synchronized caller get.
        if (!this.schedulers.containsKey(name)) {
            logger.info("Creating new scheduler for id {}", name);
            this.schedulers.put(name, new Scheduler());
        }
        return this.schedulers.get(name);
    }

}
