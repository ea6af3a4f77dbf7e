package de.welrilin.domain.loadable;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.json.JSONEntry;
import de.welrilin.domain.json.JSONEventDescription;
import de.welrilin.domain.json.JSONFeedPage;
import de.welrilin.domain.json.JSONSearchTemplateDescription;
import de.welrilin.domain.sse.SsePolicy;
import de.welrilin.domain.utils.AtomicHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page of a feed. The parsed JSON and the entries derived from it are cached atomically, and
 * both are rebuilt after invalidate().
 */
public class FeedPage extends AbstractLoadableJSONObject {

    protected static final Logger Logger = LoggerFactory.getLogger(FeedPage.class);

    /**
     * Set through {@link AtomicHelper}; reset by {@link #invalidate()}.
     */
    protected AtomicReference<JSONFeedPage> jsonFeedReference = new AtomicReference<>();

    /**
     * Cache of the entries computed from {@link #getJsonFeed()}; reset by {@link #invalidate()}.
     */
    protected AtomicReference<List<Entry>> cachedEntriesReference = new AtomicReference<>();

    /**
     * Last event id received; overrides the ids given in the JSON feed until {@link #invalidate()}.
     */
    protected String lastEventId = null;

    protected final Feed feed;

    public FeedPage(String urlString, Feed feed) {
        super(urlString);
        this.feed = feed;
        // Both SSE channel collectors observe every page, so they are told whenever its content
        // changes.
        this.addObserver(SsePolicy.POLL.getChannelCollector());
        this.addObserver(SsePolicy.PUSH.getChannelCollector());
    }

    public Feed getFeed() {
        return feed;
    }

    /**
     * @return The parsed feed page, or {@code null} if there is no content.
     */
    public JSONFeedPage getJsonFeed() {
        return AtomicHelper.atomicGetOrCompute(
                this,
                jsonFeedReference,
                () -> {
                    // A page without content yields null. Every accessor below that does not check
                    // for null needs loaded content.
                    return getContent() != null ? new JSONFeedPage(getContent()) : null;
                });
    }

    public Date getUpdated() {
        return getJsonFeed().getUpdated();
    }

    /**
     * @return The string indicating the channel to which any push data pertaining to the action on this feed page
     * instance are sent.
     */
    public String getChannel() {
        final JSONFeedPage jsonFeedPage = getJsonFeed();
        if (jsonFeedPage == null) {
            return null;
        }
        return jsonFeedPage.getChannel();
    }

    public String getTitle() {
        return getJsonFeed().getTitle();
    }

    @Override
    protected void invalidate() {
        // Also forgets the last event id, so after any reload or edit the ids come from the JSON
        // feed again.
        AtomicHelper.atomicSet(this, cachedEntriesReference, null);
        AtomicHelper.atomicSet(this, jsonFeedReference, null);
        this.lastEventId = null;
    }

    List<Entry> fetchEntries(JSONFeedPage jsonFeedPage) {
        final List<Entry> result = new ArrayList<>();
        if (jsonFeedPage != null) {
            // Entries without a detail href fall back to the inline gallery href, then to the
            // show-command href. Entries with none of these are dropped. Hrefs are resolved
            // against this page's URL.
            for (final JSONEntry entry : jsonFeedPage.getJSONEntries()) {
                String hrefString = entry.getDetailHref();
                if (hrefString == null && entry.hasInlineGalleryFeed()) {
                    Logger.debug("#inline #gallery #feed detected.");
                    hrefString = entry.getInlineGalleryFeedHref();
                }
                if (hrefString == null && entry.hasImageInlineGalleryFeed()) {
                    hrefString = entry.getShowCommandStartingAtHref();
                }
                if (hrefString != null) {
                    final URL url = getRelativeURL(hrefString);
                    result.add(new Entry(url.toExternalForm(), this, entry));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @return An unmodifiable list of {@link Entry} objects contained in this feed page.
     */
    public List<Entry> getEntries() {
        // The same Entry instances, with the same unique ids, are returned until invalidate().
        // After that, new instances with new ids are built.
        return AtomicHelper.atomicGetOrCompute(
                this,
                cachedEntriesReference,
                () -> fetchEntries(getJsonFeed())
        );
    }

    public JSONEventDescription getSseEventDescription() {
        return getJsonFeed().getPushSseEventDescription();
    }

    public JSONEventDescription getPollSseEventDescription() {
        return getJsonFeed().getPollSseEventDescription();
    }

    public JSONEventDescription getUAAPNSEventDescription() {
        return getJsonFeed().getUAAPNSEventDescription();
    }

    public boolean isFirstFeedPage() {
        // Depends on equals, so a different page object equal to the first page also counts as
        // first.
        return this.equals(getFeed().firstFeedPage());
    }

    public boolean hasSearchTemplate() {
        // Checked first because getJsonFeed() is null without content.
        if (!hasContent()) {
            return false;
        }
        return getJsonFeed().getSearchTemplateDescription() != null;
    }

    /**
     * @return The {@link de.welrilin.domain.json.JSONSearchTemplateDescription#getHintMinHitCount()} or {@code 1} if
     * there is no {@link JSONSearchTemplateDescription}.
     */
    public int getHintMinHitCount() {
        final JSONSearchTemplateDescription result = getJsonFeed().getSearchTemplateDescription();
        if (result == null) {
            // Default when the page has no search template.
            return JSONSearchTemplateDescription.DefaultMinHitCount;
        }
        return result.getHintMinHitCount();
    }

    /**
     * @return The {@link de.welrilin.domain.json.JSONSearchTemplateDescription#getHintMaxNextHops()} or
     * {@link Integer#MAX_VALUE} if there is no {@link JSONSearchTemplateDescription}.
     */
    public int getHintMaxNextHops() {
        final JSONSearchTemplateDescription result = getJsonFeed().getSearchTemplateDescription();
        if (result == null) {
            // No search template means no limit on next hops.
            return Integer.MAX_VALUE;
        }
        return result.getHintMaxNextHops();
    }

    /**
     * @return {@link  de.welrilin.domain.json.JSONSearchTemplateDescription#getHintMaxEmptyNextHops()} or
     * {@code 5} if there is no {@link JSONSearchTemplateDescription}.
     */
    public int getHintMaxEmptyNextHops() {
        final JSONSearchTemplateDescription result = getJsonFeed().getSearchTemplateDescription();
        if (result == null) {
            // Default when the page has no search template.
            return JSONSearchTemplateDescription.DefaultMaxEmptyNextHops;
        }
        return result.getHintMaxEmptyNextHops();
    }

    /**
     * @return The string to perform a get request on or {@code null} if {@code !hasSearchTemplate()}.
     */
    public String getHrefForSearchQuery(String searchTerms) {
        if (!hasContent()) {
            return null;
        }
        final JSONSearchTemplateDescription result = getJsonFeed().getSearchTemplateDescription();
        if (result == null) {
            return null;
        }
        return result.getTemplateHrefForSearchTerms(searchTerms);
    }

    /**
     * @return The href of the today feed, or {@code null} if there is none.
     */
    public String getTodayFeedHref() {
        final JSONFeedPage jsonFeed = getJsonFeed();
        if (jsonFeed == null) {
            return null;
        }
        return jsonFeed.getTodayFeedHref();
    }

    /**
     * @return The {@link #getTodayFeedHref()} resolved relative to this page's URL.
     */
    public String getTodayFeedUrlString() {
        final String todayUrlFragmentString = getTodayFeedHref();
        return todayUrlFragmentString == null ? null : getRelativeURL(todayUrlFragmentString).toExternalForm();
    }

    /**
     * @return The login href, or {@code null} if there is none.
     */
    public String getLoginHref() {
        final JSONFeedPage jsonFeed = getJsonFeed();
        if (jsonFeed == null) {
            return null;
        }
        return jsonFeed.getLoginHref();
    }

    /**
     * @return The URL to the login page.
     * @see #getLoginHref()
     */
    public URL getLoginUrl() {
        final String loginUrlFragmentString = getLoginHref();
        return loginUrlFragmentString == null ? null : getRelativeURL(loginUrlFragmentString);
    }

    /**
     * @return {@code true} if authentication failed or the feed asks to initially show the login.
     * @see #getLoginHref()
     */
    public boolean shouldShowLogin() {
        if (hasAuthenticationFailure()) {
            return true;
        }
        final JSONFeedPage json = getJsonFeed();
        return null != json && json.shouldInitiallyShowLogin();
    }

    public String getPollSseLastEventId() {
        // One id serves both the poll and push channels. Once set, it overrides both JSON values
        // until invalidate().
        String result = this.lastEventId;
        if (result == null) {
            final JSONFeedPage json = getJsonFeed();
            if (json == null) {
                return null;
            }
            result = json.getPollSseLastEventId();
        }
        return result;
    }

    public String getPushSseLastEventId() {
        String result = this.lastEventId;
        if (result == null) {
            final JSONFeedPage json = getJsonFeed();
            if (json == null) {
                return null;
            }
            result = json.getPushSseLastEventId();
        }
        return result;
    }

    public void setLastEventId(String lastEventId) {
        this.lastEventId = lastEventId;
        Logger.debug("Updated last event id to {}.", lastEventId);
    }

    public String getLastEventId() {
        return lastEventId;
    }

    public URL getPushSseURL() {
        if (getJsonFeed() == null) {
            return null;
        }
        final String pushSseHref = getJsonFeed().getPushSseHref();
        if (pushSseHref == null) {
            return null;
        }
        return getRelativeURL(pushSseHref);
    }

    public URL getNextPageUrl() {
        // Requires loaded content. Returns null on the last page.
        final String nextPageUrlFragmentString = getJsonFeed().getNextHref();
        return nextPageUrlFragmentString == null ? null : getRelativeURL(nextPageUrlFragmentString);
    }

    public URL getPollSseURL() {
        if (getJsonFeed() == null) {
            return null;
        }
        final String pollSseHref = getJsonFeed().getPollSseHref();
        if (pollSseHref == null) {
            return null;
        }
        return getRelativeURL(pollSseHref);
    }

    /**
     * @return The poll interval in seconds, {@code 60} if there is no JSON feed.
     */
    public int getPollSseIntervalSeconds() {
        // Default of 60 seconds when nothing is loaded.
        return getJsonFeed() == null ? JSONEventDescription.DEFAULT_POLL_INTERVAL_SECONDS : getJsonFeed().getPollSseIntervalSeconds();
    }

    /**
     * @param jsonEntry The entry to add.
     * @return Always {@code true}.
     */
    public boolean addJsonEntry(JSONEntry jsonEntry) {
        // The edited page is built from the current JSON before invalidate() clears it. It is
        // stored afterwards so the invalidation does not discard it. This also clears the last
        // event id.
        final JSONFeedPage contentPage = getJsonFeed().addJsonEntry(jsonEntry);
        invalidate();

        AtomicHelper.atomicSet(this, jsonFeedReference, contentPage);
        // The page is marked changed before notifying, as the observer pattern here requires for
        // the notification to reach observers.
        this.setChanged();

        // update the contents - actually causes other components to reload.
        notifyObservers(NOTIFICATION_CONTENT_CHANGED);

        return true;
    }

    /**
     * @return {@code true} if updated, {@code false} if there is no entry with that ID.
     */
    public boolean updateJsonEntry(JSONEntry jsonEntry) {
        final JSONFeedPage contentPage = getJsonFeed().updateJsonEntry(jsonEntry);
        // A null result leaves the page, its caches and its observers untouched.
        if (contentPage != null) {
            invalidate();

            AtomicHelper.atomicSet(this, jsonFeedReference, contentPage);
            this.setChanged();

            // update the contents - actually causes other components to reload.
            notifyObservers(NOTIFICATION_CONTENT_CHANGED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return {@code true} if deleted, {@code false} if there is no entry with that ID.
     */
    public boolean deleteJsonEntry(JSONEntry jsonEntry) {
        final JSONFeedPage contentPage = getJsonFeed().deleteJsonEntry(jsonEntry);
        // A null result leaves the page, its caches and its observers untouched.
        if (contentPage != null) {
            invalidate();

            AtomicHelper.atomicSet(this, jsonFeedReference, contentPage);
            this.setChanged();

            // update the contents - actually causes other components to reload.
            notifyObservers(NOTIFICATION_CONTENT_CHANGED);
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteManyJsonEntries(List<JSONEntry> entries) {
        final JSONFeedPage contentPage = getJsonFeed().deleteManyJsonEntries(entries);
        // A null result means nothing was deleted, and no notification is sent.
        if (contentPage != null) {
            invalidate();

            AtomicHelper.atomicSet(this, jsonFeedReference, contentPage);
            this.setChanged();

            // update the contents - actually causes other components to reload.
            notifyObservers(NOTIFICATION_CONTENT_CHANGED);
            return true;
        } else {
            return false;
        }
    }
}
