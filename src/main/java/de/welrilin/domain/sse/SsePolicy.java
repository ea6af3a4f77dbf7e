/*
 * Describes two ways of receiving server-sent events. Each constant maps the same questions (last
 * event ID, SSE URL, whether a feed takes part) onto the matching poll or push accessors of Feed
 * and FeedPage. Each constant also owns one collector, created when the enum initializes. Reaching
 * the collectors through getChannelCollector therefore constructs each collector class only once.
 */
package de.welrilin.domain.sse;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.FeedPage;

import java.net.URL;

public enum SsePolicy {
    POLL {

        // Created while the POLL constant itself is being constructed.
        private final SseChannelCollector channelCollector = new SseChannelCollectorForPoll();

        @Override
        public String getLastEventId(Feed feed, String channel) {
            return feed.getPollSseLastEventId(channel);
        }

        @Override
        public String getLastEventId(FeedPage feedPage) {
            return feedPage.getPollSseLastEventId();
        }

        @Override
        public URL getSseUrl(Feed feed) {
            return feed.getPollSseUrl();
        }

        @Override
        public URL getSseUrl(FeedPage feedPage) {
            return feedPage.getPollSseURL();
        }

        @Override
        public SseChannelCollector getChannelCollector() {
            return channelCollector;
        }

        @Override
        public boolean isApplicableForFeed(Feed feed) {
            // Any non-zero interval qualifies, negatives included. A feed with -5 contributes
            // channels here, but getSmallestPollIntervalSeconds ignores its interval.
            return feed.getPollSseIntervalSeconds() != 0;
        }
    },
    PUSH {
        private final SseChannelCollector channelCollector = new SseChannelCollectorForPush();
        @Override
        public String getLastEventId(Feed feed, String channel) {
            return feed.getPushSseLastEventId(channel);
        }

        @Override
        public String getLastEventId(FeedPage feedPage) {
            return feedPage.getPushSseLastEventId();
        }

        @Override
        public URL getSseUrl(Feed feed) {
            return feed.getPushSseURL();
        }

        @Override
        public URL getSseUrl(FeedPage feedPage) {
            return feedPage.getPushSseURL();
        }

        @Override
        public SseChannelCollector getChannelCollector() {
            return channelCollector;
        }

        @Override
        public boolean isApplicableForFeed(Feed feed) {
            // Every feed takes part under push.
            return true;
        }
    };

    /**
     * The per-channel form serves earliestEventId, which passes each feed's first channel. The
     * page form serves feedPageDidLoad.
     */
    public abstract String getLastEventId(Feed feed, String channel);
    public abstract String getLastEventId(FeedPage feedPage);
    public abstract URL getSseUrl(Feed feed);
    public abstract URL getSseUrl(FeedPage feedPage);
    public abstract SseChannelCollector getChannelCollector();
    public abstract boolean isApplicableForFeed(Feed feed);
}
