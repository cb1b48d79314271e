package md.cts.moldsign.transferobjects.models;

/**
 * Marker of the results that workers return.
 */
public interface WorkerResult {
}
