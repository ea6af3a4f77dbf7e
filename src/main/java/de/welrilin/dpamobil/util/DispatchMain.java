package de.welrilin.dpamobil.util;

import android.os.Handler;
import android.os.Looper;

/** Execute the code given by a {@link Runnable} on the Main Thread. */
public class DispatchMain {
    private DispatchMain() {}

    public static void run(final Runnable runnable) {
        // On the main thread the runnable runs synchronously. Otherwise it is queued, and this
        // call returns before it runs.
        if (Utils.currentThreadIsMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable::run);
        }
    }
}
