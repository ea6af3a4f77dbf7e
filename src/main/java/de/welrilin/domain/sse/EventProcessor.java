package de.welrilin.domain.sse;

import de.welrilin.domain.asynctasks.MainRunnables;
import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.domain.utils.ObservableWithWeakReferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The processor of received {@link Event}.
 * <p>
 * This processes incoming {@link Event}. On adding an {@link Event} the {@link EventProcessor} sets
 * itself as {@link java.util.Observer} of the event so it can process stacked events whenever an event is fully processed/applied.
 * <p>
 * The first {@link FeedPage} of a {@link Feed} determines the applicability of an event and
 * the delegating to the relevant {@link Feed}.
 * <p>
 * Basically the {@link EventProcessor} manages the queue of {@link Event} and the associated
 * handling workflow.
 */
public class EventProcessor implements EventConsumer, Observer {
    protected final static Logger log = LoggerFactory.getLogger(EventProcessor.class);
    /**
     * Events waiting to be applied on the main thread. An event leaves the queue when it finishes,
     * so the next one is posted only then.
     */
    protected final LinkedBlockingDeque<Event> eventsToHandle = new LinkedBlockingDeque<>();
    protected final SsePolicy ssePolicy;

    public EventProcessor(final SsePolicy ssePolicy) {
        this.ssePolicy = ssePolicy;
    }

    public SsePolicy getSsePolicy() {
        return ssePolicy;
    }

    @Override
    public void consumeEvent(Event event) {
        if (event.isHeartbeat()) {
            log.debug("#heartbeat #event received: {}", event);
            return; // heartbeat / keep alive event
        }
        processEventLater(event);
    }

    /**
     * Registers as observer before queueing so the finish notification cannot arrive unobserved.
     * An event at the head is posted at once; others wait until update() reports the previous
     * event finished.
     */
    protected void processEventLater(Event event) {
        event.addObserver(this);

        synchronized (this) {
            eventsToHandle.add(event);
            if (event == eventsToHandle.peek()) {
                processNextEvent();
            }
        }
    }


    /**
     * Callers hold this monitor, so peek and post happen together.
     */
    protected void processNextEvent() {
        // process on main thread; the event stays at the head until it has finished
        Event event = eventsToHandle.peek();
        if (event != null) {
            MainRunnables.post(() -> {
                processEventNow(event);
            });
        }
    }


    /**
     * Runs on the main thread. The step count equals the number of applicable feeds, each of which
     * is expected to report one step.
     */
    protected void processEventNow(final Event event) {
        List<Feed> applicableFeeds = applicableFeedsFor(event);
        event.setCountOfProcessSteps(applicableFeeds.size());

        log.debug("#sse #event {} applies to {} #feed(s).", event, applicableFeeds.size());
        // Without a feed no step is reported, so the event has finished.
        if (applicableFeeds.isEmpty()) {
            event.notifyProcessed();
            return;
        }

        // delegate to handler
        if (event.isIdle()) {
            processIdleEvent(event, applicableFeeds);
        } else if (event.isReset()) {
            processResetEvent(event, applicableFeeds);
        } else if (event.isAdd()) {
            processAddEvent(event, applicableFeeds);
        } else if (event.isDelete()) {
            processDeleteEvent(event, applicableFeeds);
        } else if (event.isDeleteMany()) {
            processDeleteManyEvent(event, applicableFeeds);
        } else if (event.isUpdate()) {
            processUpdateEvent(event, applicableFeeds);
        } else {
            // Pseudo and unknown event types end up here.
            log.warn("+event fell through: {}", event);
            // No feed reports a step for it, so it has finished.
            event.setCountOfProcessSteps(0);
            event.notifyProcessed();
        }
    }


    public void processIdleEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #idle #sse #event for #feed: {}", feed);
            feed.processIdleEvent(event);
        }
    }

    public void processResetEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #reset #sse #event for #feed: {}", feed);
            feed.processResetEvent(event);
        }
    }

    public void processAddEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #add #sse #event for #feed: {}", feed);
            feed.processAddEvent(event);
        }
    }

    public void processUpdateEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #update #sse #event for #feed: {}", feed);
            feed.processUpdateEvent(event);
        }
    }

    public void processDeleteEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #delete #sse #event for #feed: {}", feed);
            feed.processDeleteEvent(event);
        }
    }

    public void processDeleteManyEvent(Event event, List<Feed> applicableFeeds) {
        for (Feed feed : applicableFeeds) {
            log.debug("processing #delete-many #sse #event for #feed: {}", feed);
            feed.processDeleteManyEvent(event);
        }
    }

    /**
     * A feed applies only if it has a first page for the event's channel and the event id sorts
     * after that page's last event id. The page's own id is used first, then the policy's; feeds
     * with neither are skipped.
     */
    public List<Feed> applicableFeedsFor(final Event event) {
        List<Feed> result = new ArrayList<>();

        final String channel = event.getChannel();
        final String eventId = event.getEventId();
        final List<Feed> feeds = Feed.Store.allLoadables();

        // counters used only for debug logging
        int numberOfFeedsWithLaterEventId = 0;
        int numberOfFeedsThatNeedUpdate = 0;
        int numberOfFeedsForMatchingChannels = 0;
        int numberOfFeedsWithMissingLastEventId = 0;

        for (Feed feed : feeds) {
            FeedPage firstPage = feed.firstFeedPageForChannel(channel);
            if (firstPage == null) continue;

            numberOfFeedsForMatchingChannels++;

            String lastEventId = firstPage.getLastEventId();
            if (lastEventId == null) {
                lastEventId = getSsePolicy().getLastEventId(firstPage);
            }

            if (lastEventId != null) {
                // String order, not numeric: "10" sorts before "9".
                if (eventId.compareTo(lastEventId) > 0) {
                    result.add(feed);
                    numberOfFeedsThatNeedUpdate++;
                } else {
                    numberOfFeedsWithLaterEventId++;
                }
            } else {
                numberOfFeedsWithMissingLastEventId++;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("#sse: count of #feeds in #store {}.", feeds.size());
            log.debug("#sse: count of #feeds with later eventId {}.", numberOfFeedsWithLaterEventId);
            log.debug("#sse: count of #feeds in need of updating {}.", numberOfFeedsThatNeedUpdate);
            log.debug("#sse: count of #feeds with matching channels {}.", numberOfFeedsForMatchingChannels);
            log.debug("#sse: count of #feeds with missing last event id {}.", numberOfFeedsWithMissingLastEventId);
        }

        return Collections.unmodifiableList(result);
    }


    /**
     * Acts only on the finish notification, matched by reference. It detaches from the finished
     * event, removes it from the queue, then posts the next queued event, if any.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ObservableWithWeakReferences && Event.NOTIFICATION_EVENT_FINISHED_PROCESSING == arg) {
            ((ObservableWithWeakReferences) o).deleteObserverAfterUpdates(this);

            synchronized (this) {
                if (eventsToHandle.remove(o) && eventsToHandle.peek() != null) {
                    processNextEvent();
                }
            }

        }
    }
}
