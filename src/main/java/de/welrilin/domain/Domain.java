/*
 * Pushes caller-supplied settings into static state held by the main-runnable, store, loadable and
 * image classes, and shuts down the shared loader. Each argument to init goes to one static
 * setter, so it only changes what those classes do afterwards.
 */
package de.welrilin.domain;

import de.welrilin.domain.asynctasks.LoaderTaskFactoryInterface;
import de.welrilin.domain.asynctasks.MainRunnableFactoryInterface;
import de.welrilin.domain.asynctasks.MainRunnables;
import de.welrilin.domain.loadable.AbstractLoadable;
import de.welrilin.domain.loadable.AbstractLoadableJSONObject;
import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.loadable.Image;
import de.welrilin.domain.loadable.LoadableStore;
import de.welrilin.domain.loadable.SimpleLoader;

public class Domain {
    private Domain() {
    }

    /**
     * A null argument or a TTL of zero or less leaves that setting as it was, so callers can
     * change only some settings, and a second call overrides earlier values.
     */
    public static void init(MainRunnableFactoryInterface mrfi, int defaultTTLms, HttpURLConnectionVisitor connectionVisitor,
                            LoaderTaskFactoryInterface defaultLoaderTaskFactory, LoaderTaskFactoryInterface defaultImageLoaderTaskFactory) {
        if (mrfi != null) MainRunnables.setFactory(mrfi);
        if (defaultTTLms > 0) LoadableStore.setDefaultTtlMs(defaultTTLms);
        if (connectionVisitor != null) AbstractLoadable.setConnectionVisitor(connectionVisitor);
        if (defaultLoaderTaskFactory != null) AbstractLoadableJSONObject.setLoaderTaskFactory(defaultLoaderTaskFactory);
        if (defaultImageLoaderTaskFactory != null) Image.setLoaderTaskFactory(defaultImageLoaderTaskFactory);
    }

    /**
     * Only stops the loader; settings made by init stay in place.
     */
    public static void shutdown() {
        SimpleLoader.shutdownNow();
    }
}
