/*
 * Runs one loadable's load on an Android AsyncTask and reports the outcome on the UI thread. The
 * background step calls load() and returns the content. onPostExecute then signals a content
 * change, if there was one, and then either success or failure on the loadable. Callers attach
 * success and failure runnables through the observer built over the same loadable, start the task
 * with execute(boolean), and may block on await() for the content.
 */
package de.welrilin.dpamobil.loadables;

import android.os.AsyncTask;

import de.welrilin.domain.asynctasks.AsyncTaskInterface;
import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.loadable.AbstractLoadable;
import de.welrilin.domain.loadable.LoadableObserver;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.util.Fix;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AndroidLoaderTask extends AsyncTask<AbstractLoadable, Object, Object> implements LoaderTaskInterface {
    protected final AbstractLoadable loadable;
    protected final LoadableObserver loadEventObserver;

    protected static final Logger log = LoggerFactory.getLogger(AndroidLoaderTask.class);

    public AndroidLoaderTask(final AbstractLoadable loadable) {
        this.loadable = loadable;
        // The observer is created once per task over the same loadable that gets loaded, so
        // runnables registered through onDidLoad and onDidNotLoad are tied to this loadable.
        this.loadEventObserver = new LoadableObserver(loadable);
    }

    public AbstractLoadable getLoadable() {
        return loadable;
    }

    protected int getMaxLoaderTasks() {
        return DPAMobileApplication.getInstance().getResources()
                .getInteger(de.welrilin.dpamobil.gallery.R.integer.max_loader_tasks_in_threadpool);
    }

    // Called on background thread -----------------------------------------------------------------------------------

    @Override
    public Object doInBackground(final AbstractLoadable... params) {
        // The varargs params are ignored, so the loadable given to the constructor is always the
        // one loaded. Its content becomes the result passed to onPostExecute.
        loadable.load();
        return loadable.getContent();
    }

    // Called on UI thread -------------------------------------------------------------------------------------------

    @Override
    public void onPostExecute(final Object result) {
        super.onPostExecute(result);

        log.debug("Load success: {}", ! loadable.hasLoadingFailure());

        final AbstractLoadable loadable = getLoadable();
        // The content change is signalled before success or failure, so listeners to either
        // outcome see the change already announced.
        if (loadable.hasChanged()) {
            loadable.didChangeContent();
        }
        if (! loadable.hasLoadingFailure()) {
            loadable.didLoad();
        } else {
            loadable.didNotLoad();
        }
    }

    @Override
    public AndroidLoaderTask onDidLoad(final Runnable onLoadSuccessRunnable) {
        loadEventObserver.onDidLoad(onLoadSuccessRunnable);
        return this;
    }

    @Override
    public AndroidLoaderTask onDidNotLoad(final Runnable onLoadFailureRunnable) {
        loadEventObserver.onDidNotLoad(onLoadFailureRunnable);
        return this;
    }

    @Override
    public Object await() {
        log.debug("#awaiting load: {}", getLoadable());

        Object result = null;
        try {
            // get() blocks the calling thread until doInBackground finishes. On interruption the
            // interrupt flag is restored and null is returned. A failure inside load also yields
            // null, so a null result can mean failure as well as null content.
            result = get();
        } catch (InterruptedException e) {
            log.error("#error #awaiting load operation.", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("#error #awaiting load operation.", e);
        }

        return result;
    }


    // Parallel Execution Handling -----------------------------------------------------------------------------------

    /**
     * Runs on the thread pool only when parallel execution is requested and the pool queue is below the configured
     * limit, otherwise on the serial executor.
     */
    @Override
    public AsyncTaskInterface<AbstractLoadable, Object, Object> execute(final boolean parallel) {
        Fix.me("There must be a better way to control the queue size.");
        int queueSize = 0;
        if (THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            queueSize = ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).getQueue().size();
        } else {
            Fix.me("Could not even find out the queue size.");
        }

        // Example: with a resource limit of 4 and 4 tasks waiting in the pool queue, a parallel
        // request goes to the serial executor, while with 3 waiting it goes to the pool. If the
        // pool is not a ThreadPoolExecutor, queueSize stays 0 and parallel requests always use the
        // pool.
        executeOnExecutor(parallel && queueSize < getMaxLoaderTasks() ? THREAD_POOL_EXECUTOR : SERIAL_EXECUTOR,
                new AbstractLoadable[] {getLoadable()});
        return this;
    }


}
