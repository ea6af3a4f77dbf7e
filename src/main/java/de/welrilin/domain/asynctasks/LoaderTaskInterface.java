/*
 * Task over a loadable, with chainable success and failure callbacks and an await that declares no
 * checked exceptions.
 */
package de.welrilin.domain.asynctasks;

import de.welrilin.domain.loadable.AbstractLoadable;

public interface LoaderTaskInterface extends AsyncTaskInterface<AbstractLoadable, Object, Object> {
    LoaderTaskInterface onDidLoad(Runnable onDidLoad);

    LoaderTaskInterface onDidNotLoad(Runnable onDidNotLoad);

    Object await();
}
