/*
 * Manages one SSE connection. It builds the stream URL from a base URL, a last event id and the
 * active channels reported by the policy's channel collector, then runs the connection as a
 * FutureTask on a two-thread pool. Only the task held in taskReference may change readyState, so a
 * replaced task that reports late cannot overwrite a newer task's state. Events arriving from the
 * running task pass through consumeEvent, which records the id and time. It then hands each event
 * to the downstream consumer on a single-thread executor, which delivers events one at a time in
 * arrival order.
 */
package de.welrilin.domain.sse;

import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.domain.utils.Helpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EventSource manages a SSE stream.
 */
public class EventSource implements EventConsumer {

    /**
     * The runnable reads this parameter back from the built URL to fill the Last-Event-ID request
     * header.
     */
    public static final String LAST_EVENT_ID_QUERY_PARAMETER = "lastEventId";
    /**
     * These pieces are assembled by buildUrl: "?" opens a query when the base URL has none, "&"
     * joins parameters and "," joins channel names.
     */
    protected static final String CHANNELS_QUERY = "?";
    protected static final String LAST_EVENT_ID_EQ = LAST_EVENT_ID_QUERY_PARAMETER + "=";
    protected static final String CHANNELS_EQ = "channels=";
    protected static final String CHANNELS_AND = "&";
    protected static final String CHANNELS_COMMA = ",";


    protected final static Logger Logger = LoggerFactory.getLogger(EventSource.class);

    public static final String LAST_EVENT_ID_HEADER = "Last-Event-ID";

    protected final EventConsumer eventConsumer;
    protected final HttpURLConnectionVisitor connectionVisitor;
    protected final SsePolicy ssePolicy;

    /**
     * These fields are volatile because consumeEvent writes lastEventId on the stream thread,
     * while start and restart read it from other threads.
     */
    protected volatile String lastEventId;
    protected volatile String urlString;
    protected volatile ReadyState readyState;

    protected Date lastEventDate;
    protected Date lastOpenedDate;

    /**
     * Holds the task allowed to report state; isCurrentTask compares against it by identity.
     */
    protected AtomicReference<FutureTask<Void>> taskReference = new AtomicReference<>();

    /**
     * A single thread keeps dispatched events in the order they arrived.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the stream tasks. With two threads, a new task can start while a cancelled one is still
     * finishing.
     */
    private final ExecutorService multiThreadExecutor = Executors.newFixedThreadPool(2);

    public EventSource(final EventConsumer eventConsumer, final HttpURLConnectionVisitor connectionVisitor, final SsePolicy ssePolicy) {
        this.eventConsumer = eventConsumer;
        this.connectionVisitor = connectionVisitor;
        this.ssePolicy = ssePolicy;
        // The source stays closed until start is called.
        setReadyStateClosed();
    }

    @Override
    protected void finalize() throws Throwable {
        // Interrupts any running tasks when the source is collected.
        multiThreadExecutor.shutdownNow();
        singleThreadExecutor.shutdownNow();
        super.finalize();
    }

    public HttpURLConnectionVisitor getConnectionVisitor() {
        return this.connectionVisitor;
    }

    public EventConsumer getEventConsumer() {
        return eventConsumer;
    }

    public SsePolicy getSsePolicy() {
        return ssePolicy;
    }

    public ReadyState getReadyState() {
        return readyState;
    }

    public Executor getSingleThreadExecutor() {
        return singleThreadExecutor;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(String lastEventId) {
        this.lastEventId = lastEventId;
    }

    public Date getLastEventDate() {
        return lastEventDate;
    }

    public void setLastEventDate(Date lastEventDate) {
        this.lastEventDate = lastEventDate;
    }

    public Date getLastOpenedDate() {
        return lastOpenedDate;
    }

    public void setLastOpenedDate(Date lastOpenedDate) {
        this.lastOpenedDate = lastOpenedDate;
    }


    /**
     * Stops the EventSource.
     */
    public void stop() {
        // Cancelling goes through the runnable's FutureTask override, which also disconnects the
        // HTTP connection.
        FutureTask<Void> currentTask = AtomicHelper.atomicGet(this, taskReference);
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        // need to null reference
        AtomicHelper.atomicSet(this, taskReference, null);

        // Once the reference is cleared, a late CLOSED or OPEN report from the old task fails the
        // isCurrentTask check.
        setReadyStateClosed();
    }


    protected void setReadyStateClosed() {
        this.readyState = ReadyState.CLOSED;
    }

    protected void setReadyStateConnecting() {
        this.readyState = ReadyState.CONNECTING;
    }

    public boolean isClosed() {
        return getReadyState() == ReadyState.CLOSED;
    }

    public boolean isConnecting() {
        return getReadyState() == ReadyState.CONNECTING;
    }

    public boolean isOpen() {
        return getReadyState() == ReadyState.OPEN;
    }

    @Override
    public void consumeEvent(final Event event) {
        // Runs on the stream thread, so the recorded id is the one a later start() resumes from.
        setLastEventId(event.getEventId());
        setLastEventDate(new Date());
        final EventConsumer consumer = getEventConsumer();
        if (consumer != null) {
            Logger.debug("Dispatching #sse event with #id: {}", event.getEventId());
            // Handing off here keeps a slow consumer from blocking the reading of the stream.
            getSingleThreadExecutor().execute(() -> {
                Logger.debug("Processing #sse event with #id: {}", event.getEventId());
                consumer.consumeEvent(event);
            });
        }
    }


    // called from outside
    public void updateReadyState(final FutureTask<Void> task, final ReadyState newReadyState) {
        // Shares this monitor with start's task swap, so the identity check and the write cannot
        // interleave with a replacement.
        synchronized (this) {
            if (isCurrentTask(task)) {
                this.readyState = newReadyState;
            }
        }
    }

    protected boolean isCurrentTask(final FutureTask<?> task) {
        return task == taskReference.get();
    }

    public void start() {
        try {
            // Uses the stored URL and id; a malformed URL is only logged and the state is left
            // unchanged.
            URL url = new URL(getUrlString());
            start(url, getLastEventId());
        } catch (MalformedURLException exc) {
            Logger.error("Malformed #sse #url: {}", urlString);
            Logger.error("Could not #start #sse source.");
        }
    }

    /**
     * Resumes from the earlier, by string order, of the given id and the channel collector's
     * earliest id, so no channel misses events. Without a given id the collector's is used. The
     * old task is terminated and a new connection started.
     */
    public void restart(final URL url, final String lastEventId) {
        // prefer the stored event id if it is the earlier one
        String storedEventId = this.getSsePolicy().getChannelCollector().earliestEventId();
        // The ids are compared as strings, not numbers. Stored "0005" and given "0007" yield
        // "0005"; stored "10" and given "9" yield "10", since "10" sorts first.
        String eventIdToUse;
        if (storedEventId != null) {
            if (lastEventId == null || storedEventId.compareTo(lastEventId) < 0) {
                eventIdToUse = storedEventId;
            } else {
                eventIdToUse = lastEventId;
            }
        } else {
            eventIdToUse = lastEventId;
        }
        // Cancellation happens on a background thread, so the old task may still be stopping when
        // the new one starts.
        terminateTask();
        // The old task is cancelled, so the source is closed now, whatever state it reported.
        setReadyStateClosed();

        // These are stored so that a later plain start() reuses the same URL and id.
        setUrlString(url.toExternalForm());
        setLastEventId(eventIdToUse);

        if (isClosed()) {
            this.start(url, eventIdToUse);
        }
    }

    public boolean hasTask() {
        return taskReference.get() != null;
    }

    /**
     * Cancels on a separate thread so the caller never waits on disconnect. The reference is
     * cleared only if it still points to the cancelled task, so a task set meanwhile by start
     * survives.
     */
    public void terminateTask() {
        final FutureTask<Void> currentTask = taskReference.get();
        new Thread(() -> {
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            synchronized (this) {
                if (currentTask == taskReference.get()) {
                    taskReference.set(null);
                }
            }
        }).start();
    }


    public void start(URL url, String lastEventId) {
        Logger.debug("Starting #sse source: {}", this);
        terminateTask();
        // The state becomes CONNECTING before the new task exists; the task reports OPEN itself
        // once its stream is readable.
        setReadyStateConnecting();

        try {
            List<String> channels = getSsePolicy().getChannelCollector().activeChannels();

            // If the base URL itself cannot be parsed, buildUrl returns null.
            url = buildUrl(url.toExternalForm(), lastEventId, channels);
            Logger.debug("#sse #url is {}", url);

            // start new task
            synchronized (this) {
                setLastOpenedDate(new Date());
                EventSourceRunnable task = new EventSourceRunnable(url, this, this, getConnectionVisitor());
                taskReference.set(task.getFutureTask());
                multiThreadExecutor.execute(taskReference.get());
            }

        } catch (MalformedURLException exc) {
            // A failed build returns the source to CLOSED instead of leaving it CONNECTING.
            setReadyStateClosed();
            Logger.error("Malformed #sse #url: {}, exception: {}", this, exc);
            Logger.error("Could not start #sse source.");
        }
    }

    public URL buildUrl(String urlString, String lastEventId, List<String> channels) throws MalformedURLException {
        StringBuilder urlBuilder = new StringBuilder(urlString);

        URL url;
        try {
            // The URL is parsed only to learn whether the base already has a query.
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            Logger.error("#sse #url is cannot be parsed: {}", exc.getMessage());
            exc.printStackTrace();
            return null;
        }

        String query = url.getQuery();
        if (query == null) {
            urlBuilder.append(CHANNELS_QUERY);
        } else {
            urlBuilder.append(CHANNELS_AND);
        }

        if (lastEventId != null) {
            urlBuilder.append(LAST_EVENT_ID_EQ).append(lastEventId);
            if (!channels.isEmpty()) {
                urlBuilder.append(CHANNELS_AND);
            }
        }

        if (!channels.isEmpty()) {
            urlBuilder.append(CHANNELS_EQ).append(Helpers.joinStrings(channels, CHANNELS_COMMA));
        }

        return new URL(urlBuilder.toString());
    }

    @Override
    public String toString() {
        return super.toString() + "<state=" + getReadyState() + " ssepolicy=" + getSsePolicy() + " lastEventId=" + getLastEventId() + " url='" + getUrlString() + "'>";
    }

}
