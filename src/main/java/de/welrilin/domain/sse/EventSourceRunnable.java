/*
 * Runs one SSE connection. It opens an HTTP connection to the prepared URL, sends Last-Event-ID
 * taken from that URL's own query, and lets the visitor adjust the connection. It then feeds the
 * response line by line to an EventStreamParser built on this object, which reports events and
 * settings back through the EventSourceTaskInterface methods. The wrapping FutureTask disconnects
 * on cancel and on normal completion, and each disconnect reports CLOSED to the owning
 * EventSource, which accepts the report only while this task is current.
 */
package de.welrilin.domain.sse;

import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.domain.utils.Helpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Runnable that does the work for the EventSource.
 * <p>
 * The source opens a url connection to do a HTTP GET. The coming data is piped though the
 * {@link EventStreamParser} that creates Event objects and dispatches them to an {@link EventConsumer}.
 */
public class EventSourceRunnable implements Runnable, EventSourceTaskInterface {

    /**
     * 1 * 60 * 1000 = 60000 ms, the starting value of reconnectionTimeMs.
     */
    protected static final int RECONNECTION_TIME_MS = 1 * 60 * 1000; // 60 seconds
    protected final static Logger Logger = LoggerFactory.getLogger(EventSourceRunnable.class);

    protected final URL sseUrl;

    // keep a reference for later cleanup
    protected AtomicReference<HttpURLConnection> connectionReference = new AtomicReference<>();

    protected int reconnectionTimeMs;
    /**
     * Set through the interface; this field is separate from the id run() reads from the URL.
     */
    protected String lastEventId;

    protected final EventSource source;
    protected final EventConsumer consumer;
    protected final HttpURLConnectionVisitor connectionVisitor;
    protected final FutureTask<Void> futureTask;

    public EventSourceRunnable(final URL sseUrl, final EventSource source, final EventConsumer consumer, final HttpURLConnectionVisitor connectionVisitor) {
        this.reconnectionTimeMs = RECONNECTION_TIME_MS;
        this.sseUrl = sseUrl;
        this.source = source;
        this.consumer = consumer;

        this.connectionVisitor = connectionVisitor;

        // we update source state to closed
        this.futureTask = new FutureTask<Void>(this, null) {
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                // The task is marked cancelled first, so the read loop's checks fail, and then the
                // connection is closed so a blocked read can end.
                boolean result = super.cancel(mayInterruptIfRunning);
                disconnect();
                return result;
            }

            @Override
            protected void set(final Void v) {
                // Runs when run() returns normally. The connection reference is already null by
                // then, so only the CLOSED report has any effect.
                super.set(v);
                disconnect();
            }
        };
    }

    public FutureTask<Void> getFutureTask() {
        return futureTask;
    }

    @Override
    public void run() {
        // Null when the URL carries no lastEventId parameter.
        final String lastEventId = Helpers.parseQueryString(sseUrl.getQuery()).get(EventSource.LAST_EVENT_ID_QUERY_PARAMETER);
        try {
            final HttpURLConnection conn = (HttpURLConnection) sseUrl.openConnection();
            // The connection is stored before connecting, so a cancel from another thread can
            // disconnect it.
            setConnection(conn);
            conn.setRequestProperty(EventSource.LAST_EVENT_ID_HEADER, lastEventId);

            // The visitor runs before getInputStream, while request properties can still be
            // changed.
            getConnectionVisitor().visit(conn);

            final EventStreamParser parser = new EventStreamParser(this);

            // opening stream
            try (InputStream stream = conn.getInputStream()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

                Logger.debug("Opened #sse #connection.");

                String line = "";
                // The task reports OPEN only after the response stream has been obtained.
                getEventSource().updateReadyState(getFutureTask(), ReadyState.OPEN);

                // Cancellation is checked both before and after the blocking read, so a line read
                // after a cancel is not parsed.
                while (!getFutureTask().isCancelled() && line != null) {
                    // is blocking
                    line = br.readLine();

                    if (!getFutureTask().isCancelled() && line != null) {
                        parser.line(line);
                    }
                }
            }

        } catch (final Exception e) {
            // Any failure ends the task. The finally block then disconnects and reports CLOSED.
            Logger.error("Caught #exception while reading #sse stream: {}", e.getMessage(), e);
        } finally {
            disconnect();
        }

        Logger.debug("Closed #sse #connection.");
    }

    protected HttpURLConnectionVisitor getConnectionVisitor() {
        return connectionVisitor;
    }

    protected EventSource getEventSource() {
        return source;
    }

    protected void setConnection(final HttpURLConnection conn) {
        AtomicHelper.atomicSet(this, connectionReference, conn);
    }

    protected HttpURLConnection getConnection() {
        return AtomicHelper.atomicGet(this, connectionReference);
    }

    public EventConsumer getEventConsumer() {
        return consumer;
    }

    @Override
    public int getReconnectionTimeMs() {
        return reconnectionTimeMs;
    }

    @Override
    public void setReconnectionTimeMs(final int reconnectionTimeMs) {
        Logger.debug("Setting reconnection time (ms): {}", reconnectionTimeMs);
        this.reconnectionTimeMs = reconnectionTimeMs;
    }

    @Override
    public void setLastEventId(final String lastEventId) {
        Logger.debug("Setting last event id: {}", lastEventId);
        this.lastEventId = lastEventId;
    }

    @Override
    public String getLastEventId() {
        return lastEventId;
    }

    @Override
    public void dispatchEvent(final Event event) {
        Logger.debug("#sse event received: {}", event);
        final EventConsumer consumer = this.consumer;
        // Events are dropped when no consumer was given.
        if (consumer != null) consumer.consumeEvent(event);
    }

    /**
     * Terminates the task that processes the stream.
     * <p>
     * Make sure the loop is broken with a flag that is checked.
     */
    public void terminate() {
        Logger.debug("Terminating #sse task.");
        // The connection is closed before cancelling; the cancel override then disconnects a
        // second time, and that second call finds no connection.
        disconnect();
        getFutureTask().cancel(true);
    }

    protected void disconnect() {
        // Locks this runnable so that disconnects from run's finally block and from a cancelling
        // thread do not interleave. The EventSource monitor is then taken inside this lock.
        synchronized (this) {
            final HttpURLConnection conn = getConnection();
            if (conn != null) {
                conn.disconnect();
            }
            // set reference to null to break retain cycle and allow gc
            setConnection(null);
            // Has no effect if the EventSource has already moved to a different task.
            getEventSource().updateReadyState(getFutureTask(), ReadyState.CLOSED);
        }
    }
}
