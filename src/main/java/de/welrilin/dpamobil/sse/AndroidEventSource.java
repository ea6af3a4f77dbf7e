/*
 * Keeps a server-sent events connection to a URL carrying channel and last-event-id query
 * parameters, runs the read loop in an AsyncEventSourceTask, and tracks the ready state as CLOSED,
 * CONNECTING or OPEN. start builds the URL, replaces the current task under a lock and runs it on
 * the AsyncTask thread pool, while stop and restart end the current task. The task reports state
 * changes through updateReadyState, which accepts them only from the task currently stored in
 * taskReference, so a replaced task cannot overwrite the state of its successor. Received events
 * pass through consumeEvent, which records the last id and time and hands each event to the
 * downstream consumer on a single worker thread.
 */
package de.welrilin.dpamobil.sse;

import android.os.AsyncTask;

import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.sse.Event;
import de.welrilin.domain.sse.EventConsumer;
import de.welrilin.domain.sse.ReadyState;
import de.welrilin.domain.sse.SsePolicy;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.domain.utils.Helpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidEventSource implements EventConsumer {
    protected static final String LAST_EVENT_ID_EQ = "last_event_id=";
    protected static final String CHANNELS_EQ = "channels=";
    protected static final String CHANNELS_QUERY = "?";
    protected static final String CHANNELS_COMMA = ",";
    protected static final String CHANNELS_AND = "&";

    protected static final Logger log = LoggerFactory.getLogger(AndroidEventSource.class);

    protected final EventConsumer eventConsumer;
    protected final SsePolicy ssePolicy;
    protected volatile ReadyState readyState;
    protected volatile String urlString;
    protected volatile String lastEventId;
    protected Date lastEventDate;
    protected Date lastOpenedDate;
    /**
     * There is one thread, so downstream events are processed one at a time in the order
     * consumeEvent receives them.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the only task whose state reports count. start replaces it and stop clears it.
     */
    private final AtomicReference<AsyncEventSourceTask> taskReference = new AtomicReference<>();
    protected final HttpURLConnectionVisitor connectionVisitor;

    public AndroidEventSource(final HttpURLConnectionVisitor connectionVisitor,
                              final EventConsumer eventConsumer,
                              final SsePolicy ssePolicy) {
        this.connectionVisitor = connectionVisitor;
        this.eventConsumer = eventConsumer;
        this.ssePolicy = ssePolicy;
        setReadyStateClosed(); // Initial state.
    }

    public HttpURLConnectionVisitor getConnectionVisitor() {
        return connectionVisitor;
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts down the event worker thread when this source is garbage collected. Events already
        // queued still run.
        singleThreadExecutor.shutdown();
        super.finalize();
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

    public void stop() {
        synchronized (this) {
            // Unlike terminateTask, this terminates the task on the calling thread and clears the
            // reference. Any later CLOSED report from the old task is then ignored, so the state
            // is set here directly.
            final AsyncEventSourceTask task = AtomicHelper.atomicGet(this, taskReference);
            if (task != null) {
                task.terminate();
            }
            AtomicHelper.atomicSet(this, taskReference, null);

            setReadyStateClosed();
        }
    }

    protected void setReadyStateClosed() {
        this.readyState = ReadyState.CLOSED;
    }

    protected void setReadyStateConnecting() {
        this.readyState = ReadyState.CONNECTING;
    }

    protected void setReadyStateOpen() {
        this.readyState = ReadyState.OPEN;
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
    public void consumeEvent(Event event) {
        // The id and time are recorded on the caller's thread before dispatch, so a start() right
        // afterwards resumes from this id even if the downstream consumer has not processed the
        // event yet.
        setLastEventId(event.getEventId());
        setLastEventDate(new Date());

        final EventConsumer eventConsumer = getEventConsumer();
        if (eventConsumer != null) {
            log.debug("Dispatching #sse event with #id: {}", event.getEventId());
            getSingleThreadExecutor().execute(() -> {
                log.debug("Processing #sse event with #id: {}", event.getEventId());
                eventConsumer.consumeEvent(event);
            });
        }
    }

    public void updateReadyState(final AsyncEventSourceTask task, final ReadyState readyState) {
        synchronized (this) {    // Avoid racing condition
            if (isCurrentTask(task)) {
                // States are compared by stateCode, so a report of the current state only logs at
                // trace level.
                if (readyState.stateCode != this.readyState.stateCode) {
                    log.debug("#setting #ready state to: {}", readyState);
                    this.readyState = readyState;
                } else {
                    log.trace("#ready state unchanged: {}", this.readyState);
                }
            }
        }
    }

    protected boolean isCurrentTask(AsyncEventSourceTask task) {
        return task == AtomicHelper.atomicGet(this, taskReference);
    }

    /**
     * Reconnects with the stored URL string and last event id. On a malformed URL it only logs and
     * leaves the ready state as it was.
     */
    public void start() {
        try {
            start(new URL(getUrlString()), getLastEventId());
        } catch (MalformedURLException e) {
            log.error("Malformed #sse #url: {}", this.urlString);
            log.error("Could not #start #sse source.");
        }
    }

    public void restart(final URL url, final String lastEventId) {
        String correctedLastEventId = lastEventId;

        final String earliestEventId = getSsePolicy().getChannelCollector().earliestEventId();
        // The comparison uses String order: with earliest "3" and last "7", "3" sorts first, so
        // the restart resumes from "3" instead of "7".
        if (earliestEventId != null && earliestEventId.compareTo(lastEventId) < 0) {
            correctedLastEventId = earliestEventId;
        }
        terminateTask();
        // terminateTask only queues the termination; the old task is ending, so the source counts
        // as closed and is started again below.
        setReadyStateClosed();

        setUrlString(url.toExternalForm());
        setLastEventId(correctedLastEventId);

        if (isClosed()) {
            start(url, correctedLastEventId);
        }
    }

    public void terminateTask() {
        final AsyncEventSourceTask task = AtomicHelper.atomicGet(this, taskReference);
        if (task != null) {
            // Termination runs on a pool thread rather than the calling thread. The reference is
            // left in place until start overwrites it.
            new TaskTerminationTask(task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void start(URL url, String lastEventId) {
        log.debug("Starting #sse source: {}", this);

        // Before starting new task, terminate the current task, if it exists.
        terminateTask();
        // The state is set before the URL is built, and if building fails the catch returns it to
        // CLOSED.
        setReadyStateConnecting();
        try {
            final List<String> channels = getSsePolicy().getChannelCollector().activeChannels();
            URL sseUrl = buildUrl(url.toExternalForm(), lastEventId, channels);

            log.debug("#sse #url is {}", sseUrl);

            synchronized (this) {
                setLastOpenedDate(new Date());
                final AsyncEventSourceTask task = new AsyncEventSourceTask(this.getConnectionVisitor(),
                                                                            this, this);
                // The task is stored before it executes, under the same lock that updateReadyState
                // takes. Its first report therefore already finds it current, and the previous
                // task's later reports are ignored.
                AtomicHelper.atomicSet(this, taskReference, task);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sseUrl);
            }
        } catch (MalformedURLException e) {
            setReadyStateClosed();
            log.error("Malformed #sse #url: {}", this);
            log.error("Could not start #sse source.");
        }
    }

    public URL buildUrl(final String baseUrl, final String lastEventId, final List<String> channels) throws MalformedURLException {
        StringBuilder sseUrl = new StringBuilder(baseUrl);

        URL url = null;
        try {
            url = new URL(baseUrl);
        } catch (MalformedURLException e) {
            log.error("#sse #url is cannot be parsed: {}", e.getMessage());
            e.printStackTrace();
            return url;
        }

        if (url.getQuery() == null) {
            // URL has no query, append '?' at the end.
            sseUrl.append(CHANNELS_QUERY);
        } else {
            // URL has query, append '&' at the end.
            sseUrl.append(CHANNELS_AND);
        }

        if (lastEventId != null) {
            sseUrl.append(LAST_EVENT_ID_EQ).append(lastEventId);
            // The joining "&" is added only when a channels parameter follows.
            if (!channels.isEmpty()) {
                sseUrl.append(CHANNELS_AND);
            }
        }

        if (!channels.isEmpty()) {
            sseUrl.append(CHANNELS_EQ).append(Helpers.joinStrings(channels, CHANNELS_COMMA));
        }
        return new URL(sseUrl.toString());

    }

    @Override
    public String toString() {
        return super.toString() +
                "<state=" + getReadyState() + " " +
                "ssepolicy=" + getSsePolicy() + " " +
                "lastEventId=" + getLastEventId() + " " +
                "url='" + getUrlString() + "'" +
                '>';
    }

    /**
     * Runs one termination off the calling thread. The reference is dropped after terminate so
     * this object no longer holds the terminated task.
     */
    static class TaskTerminationTask extends AsyncTask<Void, Void, Void> {
        AsyncEventSourceTask taskToTerminate;

        TaskTerminationTask(final AsyncEventSourceTask task) {
            this.taskToTerminate = Objects.requireNonNull(task, "task must not ne null");
        }

        @Override
        protected Void doInBackground(final Void... params) {
            if (taskToTerminate != null) {
                synchronized (this) {
                    if (taskToTerminate != null) {
                        taskToTerminate.terminate();
                        taskToTerminate = null;
                    }
                }
            }
            return null;
        }
    }
}
