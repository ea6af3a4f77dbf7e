/*
 * Tracks server-sent-event channels and event IDs for one SsePolicy across all feeds in
 * Feed.Store. As an Observer of FeedPage objects, it reacts to their did-load notification by
 * reading the page's SSE URL and last event ID through the policy. When either differs from the
 * stored pair, the new values are stored and broadcast on the main thread under the instance lock.
 * Subclasses supply only the policy, which also decides which feeds contribute channels.
 */
package de.welrilin.domain.sse;

import de.welrilin.domain.asynctasks.MainRunnables;
import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.domain.utils.ObservableWithWeakReferences;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SseChannelCollector extends ObservableWithWeakReferences implements Observer {
    protected static final Logger Logger = LoggerFactory.getLogger(SseChannelCollector.class);

    /**
     * Built from the package name and passed to notifyObservers, so observers can tell this change
     * apart from other notifications.
     */
    public static final String NOTIFICATION_CHANNEL_SET_CHANGE = SseChannelCollector.class.getPackage().getName()
            + ".NotificationChannelSetChange";

    protected String lastEventId;

    protected SseChannelCollector() {
        Logger.debug("#sse #channel collector created. Policy: {}", this.getSsePolicy());
    }

    protected URL lastUrl;
    protected void setLastUrl(URL url) {
        Logger.debug("#setting last URL to: {}", url);
        lastUrl = url;
    }
    public URL getLastUrl() { return lastUrl; }

    protected void setLastEventId(String id) {
        Logger.debug("#setting last event ID to: {}", id);
        lastEventId = id;
    }

    public abstract SsePolicy getSsePolicy();

    /**
     * Only positive intervals count, and -1 means none was found. For example, intervals 0, 30 and
     * 10 give 10, and all zeros give -1.
     */
    public int getSmallestPollIntervalSeconds() {
        int smallest = -1;
        for(Feed feed : Feed.Store.allLoadables()) {
            int pollSseIntervalSeconds = feed.getPollSseIntervalSeconds();
            if(pollSseIntervalSeconds > 0) {
                if(smallest != -1)
                    smallest = Math.min(smallest, pollSseIntervalSeconds);
                else
                    smallest = pollSseIntervalSeconds;
            }
        }
        return smallest;
    }

    public String getLastEventId() { return this.lastEventId; }

    /**
     * Copies in iteration order, skipping null elements.
     */
    static <T> List<T> asListWithoutNulls(Iterable<T> data) {
        List<T> list = new ArrayList<>();
        for(T el : data) {
            if(null == el)
                continue;
            list.add(el);
        }
        return list;
    }

    /**
     * Takes the union of channels from feeds the policy applies to. The HashSet removes
     * duplicates, and the result is sorted and unmodifiable. Channels ["b","a"] and ["a"] give
     * ["a","b"].
     */
    public List<String> activeChannels() {
        List<Feed> feeds = Feed.Store.allLoadables();
        final int feedCount = feeds.size();
        Logger.debug("#count of #feeds is: {}", feedCount);
        Set<String> set = new HashSet<>(feedCount);
        for(Feed feed : feeds) {
            if(!getSsePolicy().isApplicableForFeed(feed))
                continue;

            set.addAll(feed.allChannels());
        }
        List<String> l = new ArrayList<>();
        l.addAll(set);
        Collections.sort(l);
        Logger.debug("#count of #sse #channels is: {}", l.size());
        return Collections.unmodifiableList(l);
    }

    /**
     * Rebuilds the whole channel list on every call.
     */
    public boolean hasActiveChannels() {
        return activeChannels().size() > 0;
    }

    /**
     * Picks the minimum by string order, not numeric order: ["12","9"] gives "12". An empty list
     * returns null.
     */
    public String earliestEventId(List<String> channels) {
        if(channels.size() == 0)
            return null;
        return Collections.min(channels);
    }

    /**
     * Reads one ID per feed from its first channel, drops feeds whose ID is null, and returns null
     * when none remain.
     */
    public String earliestEventId() {
        List<Feed> feeds = Feed.Store.allLoadables();
        List<String> eventIds = new ArrayList<>(feeds.size());

        for(Feed feed : feeds) {
            eventIds.add(getSsePolicy().getLastEventId(feed, feed.getFirstChannel()));
        }
        List<String> asListWithoutNulls = asListWithoutNulls(eventIds);
        Logger.debug("#sse: last #event ids count: {}", asListWithoutNulls.size());
        return earliestEventId(asListWithoutNulls);
    }

    public void feedPageDidLoad(FeedPage page) {
        final SsePolicy policy = this.getSsePolicy();
        String eventId = policy.getLastEventId(page);
        URL url = policy.getSseUrl(page);

        // Both values must be present, and a change in either one triggers a notification.
        if(null == url || null == eventId)
            return; // no useful events data
        if(url.equals(getLastUrl()) && eventId.equals(this.getLastEventId()))
            return; // no changes

        // The comparison above runs on the caller's thread. Storing the values and notifying
        // happen later on the main runnable queue, while holding this collector's monitor.
        MainRunnables.post(() -> {
            synchronized (SseChannelCollector.this) {
                SseChannelCollector.this.setLastUrl(url);
                SseChannelCollector.this.setLastEventId(eventId);
                SseChannelCollector.this.setChanged();
                SseChannelCollector.this.notifyObservers(SseChannelCollector.NOTIFICATION_CHANNEL_SET_CHANGE);
            }
        });
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any other observable or notification argument is ignored.
        if(observable instanceof FeedPage && FeedPage.NOTIFICATION_DID_LOAD.equals(o)) {
            feedPageDidLoad((FeedPage) observable);
        }
    }
}
