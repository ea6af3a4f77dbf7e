/*
 * Stand-in for the Urban Airship push library (class push.PushManager), written for this project
 * from the app's callers only (DPAMobileApplication, PushTagsCollector). It is no real push
 * service: it only keeps what is set on it (push enabled, user notifications enabled, tags,
 * notification factory), and never has a channel id, so getChannelId() is always null.
 * Push starts disabled. Made by UAirship.takeOff.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private Set<String> tags = Collections.emptySet();
    private DefaultNotificationFactory notificationFactory;

    public PushManager() {
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        this.pushEnabled = enabled;
    }

    public synchronized boolean isUserNotificationsEnabled() { return userNotificationsEnabled; }

    public synchronized Set<String> getTags() { return tags; }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }

    /** Replaces the kept tags with a copy of the given set. */
    public synchronized void setTags(Set<String> tags) {
        this.tags = Collections.unmodifiableSet(new HashSet<String>(tags));
    }

    public synchronized void setNotificationFactory(DefaultNotificationFactory factory) {
        this.notificationFactory = factory;
    }

    /** No channel is ever registered with a server here, so there is no channel id. */
    public String getChannelId() {
        return null;
    }
}
