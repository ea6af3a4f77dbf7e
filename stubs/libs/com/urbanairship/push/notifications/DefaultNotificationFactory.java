/*
 * Stand-in for the Urban Airship push library (class push.notifications.DefaultNotificationFactory),
 * written for this project from the app's callers only (DPAMobileApplication). It is no real push
 * service: it builds no notification, it only keeps the context and the values set on it
 * (accent colour, small icon resource id).
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    private final Context context;
    private int color;
    private int smallIconId;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }
}
