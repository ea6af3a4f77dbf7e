package de.welrilin.dpamobil.util;

/**
 * Dispatch only one single time per {@link Token}, similar to the
 * Objective-C "dispatch_once".
 */
public class DispatchOnce {
    private DispatchOnce() {}

    public static void run(final Token token, final Runnable runnable)
    {
        // The unsynchronized check skips the lock once the token's run has finished.
        if (!token.done) {
            synchronized(token)
            {
                // Double checked lock
                if (!token.hasRun)
                {
                    // The flag is set before running, so a runnable that throws is not retried. A
                    // nested call with the same token does nothing.
                    token.hasRun = true;
                    try {
                        runnable.run();
                    } finally {
                        token.done = true;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Marks whether {@link DispatchOnce} has already run.
     */
    public static class Token
    {
        private boolean hasRun = false;
        private volatile boolean done = false;
    }
}
