/*
 * Stand-in for the Urban Airship push library (class push.PushMessage), written for this project
 * from the app's callers only (PushIntentReceiver). It is no real push service: it wraps the
 * Bundle that AirshipReceiver reads from the intent extra
 * "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE".
 *
 * getAlert() is the Bundle's String under "com.urbanairship.push.ALERT" (EXTRA_ALERT), or null.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }
}
