/*
 * Minimal task contract: execute starts the work and returns a task for chaining, and get blocks
 * for the result.
 */
package de.welrilin.domain.asynctasks;

import java.util.concurrent.ExecutionException;

public interface AsyncTaskInterface<Params, Progress, Result> {
    AsyncTaskInterface<Params, Progress, Result> execute(boolean useThreadPoolExecutor);

    Result get() throws InterruptedException, ExecutionException;
}
