/*
 * Stand-in for the Urban Airship push library (class UAirship), written for this project from
 * the app's callers only (DPAMobileApplication, PushTagsCollector). It is no real push service:
 * nothing registers with a server and no channel is ever created.
 *
 * takeOff(Application, AirshipConfigOptions, TakeOffCallback) keeps the options, makes a new
 * shared instance with a fresh PushManager and runs the callback at once on the calling thread
 * with that instance. Each takeOff replaces the shared instance (a new Application under
 * Robolectric starts from a clean state). shared() before any takeOff throws
 * IllegalStateException.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    /** Run by takeOff with the new shared instance; the app passes it as a lambda. */
    public interface TakeOffCallback {
        void onTakeOff(UAirship airship);
    }

    private static UAirship sharedInstance;

    private final Application application;
    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options, TakeOffCallback callback) {
        final UAirship airship = new UAirship(application, options);
        synchronized (UAirship.class) {
            sharedInstance = airship;
        }
        if (callback != null) {
            callback.onTakeOff(airship);
        }
    }

    public static synchronized UAirship shared() {
        if (sharedInstance == null) {
            throw new IllegalStateException("UAirship.takeOff must be called before UAirship.shared");
        }
        return sharedInstance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
