/*
 * Runs one loadable's load() on a shared static executor and reports the outcome through a
 * LoadableObserver created with the loader. The task records failure and clears the loading flag,
 * then fires didChangeContent() if the loadable was marked changed. After that it calls didLoad()
 * or didNotLoad(), whose notifications the observer turns into the queued callbacks. get() and
 * await() block until that task ends and then return the loadable's content.
 */
package de.welrilin.domain.loadable;

import de.welrilin.domain.asynctasks.AsyncTaskInterface;
import de.welrilin.domain.asynctasks.LoaderTaskInterface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLoader implements LoaderTaskInterface {
	protected AbstractLoadable loadable;
	protected FutureTask<AbstractLoadable> futureTask;
	protected final LoadableObserver loadEventObserver;
	protected static final Logger Logger = LoggerFactory.getLogger(SimpleLoader.class);
	/**
	 * Every loader shares these pools: one worker for sequential loads and eight for parallel
	 * ones. shutdownNow() stops both for all loaders.
	 */
	protected static ExecutorService SingleThreadPool = Executors.newSingleThreadExecutor();
	protected static ExecutorService MultiThreadPool = Executors.newFixedThreadPool(8);
	
	public SimpleLoader(AbstractLoadable loadable) {
		this.loadable = loadable;
		this.loadEventObserver = new LoadableObserver(loadable);
	}
	
	public AbstractLoadable getLoadable() {
		return this.loadable;
	}
	
	public FutureTask<AbstractLoadable> getFutureTask() {
		return this.futureTask;
	}
	
	@Override
	public Object get() throws InterruptedException, ExecutionException {
		// execute() must run first, because it is what creates futureTask.
		this.futureTask.get();
		return this.loadable.getContent();
	}
	
	@Override
	public AsyncTaskInterface<AbstractLoadable, Object, Object> execute(boolean multiThread) {
		this.futureTask = new FutureTask<>(
				() -> {
					AbstractLoadable loadable = this.getLoadable();					
					Logger.debug("Starting to #load: {}", loadable);
					boolean didLoad = loadable.load();
					// The flags are set before the notifications, so a callback registered from
					// this point on sees the final state and runs at once.
					loadable.setLoadingFailure(!didLoad);						
					loadable.setLoading(false);
					Logger.debug("#load success: {}", didLoad);
					
					if (loadable.hasChanged()) {
						loadable.didChangeContent();
					}
					
					if (didLoad) {
						loadable.didLoad();
					} else {
						loadable.didNotLoad();
					}
				}, 
				null
				);		
		
		ExecutorService pool = multiThread ? MultiThreadPool : SingleThreadPool;
		pool.execute(this.futureTask);
		
		return this;
	}

	@Override
	public Object await() {
		try {
			return this.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public LoaderTaskInterface onDidLoad(Runnable runnable) {
		this.loadEventObserver.onDidLoad(runnable);
		return this;
	}

	@Override
	public LoaderTaskInterface onDidNotLoad(Runnable runnable) {
		this.loadEventObserver.onDidNotLoad(runnable);
		return this;
	}
	
	public static void shutdownNow() {
		Logger.debug("Initiating #thread pool #shutdowns.");
		MultiThreadPool.shutdownNow();
		SingleThreadPool.shutdownNow();
	}
}
