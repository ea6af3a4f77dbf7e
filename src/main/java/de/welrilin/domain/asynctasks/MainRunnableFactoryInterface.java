/*
 * Strategy that decides on which thread MainRunnables runs a posted Runnable.
 */
package de.welrilin.domain.asynctasks;

public interface MainRunnableFactoryInterface {
    void createAndPostMainRunnable(Runnable runnable);
}
