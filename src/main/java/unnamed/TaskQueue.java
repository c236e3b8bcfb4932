package unnamed;

/**
 * Background work still queued at exit.
 */
public final class TaskQueue {
    // GAP(storage): there is no queue of background tasks yet, so nothing is stopped.
    public static void shutdown() {
    }
}
