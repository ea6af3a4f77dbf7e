/*
 * Builds a loader task for one loadable; Domain.init can install a default.
 */
package de.welrilin.domain.asynctasks;

import de.welrilin.domain.loadable.AbstractLoadable;

public interface LoaderTaskFactoryInterface {
    LoaderTaskInterface createLoaderTask(AbstractLoadable loadable);
}
