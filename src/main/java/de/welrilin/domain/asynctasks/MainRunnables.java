/*
 * Routes every posted runnable through one static, replaceable factory. Until setFactory is
 * called, post runs each runnable at once on the caller's thread.
 */
package de.welrilin.domain.asynctasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainRunnables {

    protected static Logger Logger = LoggerFactory.getLogger(MainRunnables.class);
    /**
     * Because this default runs work inline, post blocks until the runnable finishes and any
     * exception it throws reaches post's caller.
     */
    protected static MainRunnableFactoryInterface Factory = new MainRunnableFactoryInterface() {
        @Override
        public void createAndPostMainRunnable(Runnable runnable) {
            Logger.debug("#runnable is #synchronous with current thread.");
            runnable.run();
        }
    };

    public static void setFactory(MainRunnableFactoryInterface mrfi) {
        Logger.info("#set factory to: {}", mrfi);
        Factory = mrfi;
    }

    public static void post(Runnable runnable) {
        Factory.createAndPostMainRunnable(runnable);
    }
}
