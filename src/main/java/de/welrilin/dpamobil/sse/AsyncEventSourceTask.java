/*
 * Reads one server-sent events stream over HTTP on a background thread and turns its lines into
 * events. doInBackground opens the connection, marks its source OPEN and feeds each line to an
 * EventStreamParser that is given this task. Events the parser dispatches travel through
 * publishProgress to onProgressUpdate on the UI thread, where they go to the consumer. The open
 * connection is kept in an atomic reference so that terminate, called from another thread, can
 * close it. Every exit path ends in disconnect, which reports CLOSED to the source, and the source
 * ignores that report once another task has replaced this one.
 */
package de.welrilin.dpamobil.sse;

import android.os.AsyncTask;

import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.sse.Event;
import de.welrilin.domain.sse.EventConsumer;
import de.welrilin.domain.sse.EventSourceTaskInterface;
import de.welrilin.domain.sse.EventStreamParser;
import de.welrilin.domain.sse.ReadyState;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.dpamobil.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncEventSourceTask extends AsyncTask<URL, Event, String> implements EventSourceTaskInterface {
    public static final String LAST_EVENT_ID_HEADER = "Last-Event-ID";
    public static final String LAST_EVENT_ID_QUERY_PARAMETER = "last_event_id";

    protected static final Logger log = LoggerFactory.getLogger(AsyncEventSourceTask.class);

    protected static final int RECONNECTION_TIME_MS = 60000; // 60 seconds.
    protected final HttpURLConnectionVisitor connectionVisitor;

    protected final EventConsumer eventConsumer;
    /**
     * Set once the connection is configured and cleared by disconnect. A null here means there is
     * nothing to close.
     */
    private final AtomicReference<HttpURLConnection> connectionReference = new AtomicReference<>();
    protected final AndroidEventSource eventSource;
    // Member variables.
    protected int reconnectionTimeMs = RECONNECTION_TIME_MS;
    /**
     * Set through the parser interface. It is separate from the id read from the URL in
     * doInBackground, which is the value that method returns.
     */
    protected String lastEventId;

    public AsyncEventSourceTask(final HttpURLConnectionVisitor connectionVisitor, final AndroidEventSource eventSource, final EventConsumer eventConsumer) {
        this.connectionVisitor = connectionVisitor;
        this.eventSource = eventSource;
        this.eventConsumer = eventConsumer;
    }

    public HttpURLConnectionVisitor getConnectionVisitor() {
        return connectionVisitor;
    }

    protected HttpURLConnection getConnection() {
        return AtomicHelper.atomicGet(this, connectionReference);
    }

    protected AndroidEventSource getEventSource() {
        return eventSource;
    }

    protected void setConnection(final HttpURLConnection connection) {
        AtomicHelper.atomicSet(this, connectionReference, connection);
    }

    // Getters and Setters -------------------------------------------------------------------------------------------

    @Override
    public int getReconnectionTimeMs() {
        return reconnectionTimeMs;
    }

    public EventConsumer getEventConsumer() {
        return eventConsumer;
    }

    // Async Task Management -----------------------------------------------------------------------------------------

    // Parse the stream and dispatch any event that is read in the stream to listeners.
    @Override
    protected String doInBackground(final URL... params) {
        // Only the first URL is used; the source passes exactly one.
        final URL url = params[0];

        // Get the initial `lastEventId` from the URL query parameters.
        String lastEventId = null;
        Map<String, String> parameters = Utils.parseQueryString(url.getQuery());
        // For "...?last_event_id=42&channels=a" this yields "42", which is sent as the
        // Last-Event-ID header. Without the parameter the id stays null.
        if (parameters.containsKey(LAST_EVENT_ID_QUERY_PARAMETER)) {
            lastEventId = parameters.get(LAST_EVENT_ID_QUERY_PARAMETER);
        }

        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The visitor configures the connection before the header is set and before the
            // connection is published for disconnect.
            getConnectionVisitor().visit(connection);
            connection.setRequestProperty(LAST_EVENT_ID_HEADER, lastEventId);
            setConnection(connection);

            // Init event Parser, to receive/parse incoming data and dispatch new events.
            final EventStreamParser parser = new EventStreamParser(this);

            try (InputStream stream = connection.getInputStream()) {
                final BufferedReader
                        reader =
                        new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                log.debug("Opened #sse #connection.");
                String line = "";
                // Mark the source as open before reading the stream.
                getEventSource().updateReadyState(this, ReadyState.OPEN);
                // Cancellation is checked before and after each blocking readLine, so a line read
                // after cancel is not parsed. A null line marks the end of the stream.
                while (!isCancelled() && line != null) {
                    line = reader.readLine();
                    if (!isCancelled() && line != null) {
                        parser.line(line);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the connection being closed by terminate, ends the task with
            // only a log entry. Nothing here retries.
            log.error("Caught #exception while reading #sse stream: {}", e.getMessage(), e);
        } finally {
            disconnect();
        }
        log.debug("Closed #sse #connection.");
        return lastEventId;
    }

    @Override
    protected void onProgressUpdate(final Event... values) {
        super.onProgressUpdate(values);
        final Event event = values[0];
        log.debug("#sse event received: {}", event);
        // Runs on the UI thread. With an AndroidEventSource as consumer, the event is then handed
        // to that source's single worker thread.
        getEventConsumer().consumeEvent(event);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        disconnect();
    }

    @Override
    protected void onPostExecute(final String s) {
        super.onPostExecute(s);
        // disconnect also runs in the finally block and in onCancelled. A repeated call finds no
        // connection and only reports CLOSED again, which the source treats as unchanged or
        // ignores.
        disconnect();
    }

    @Override
    public void setReconnectionTimeMs(final int timeMs) {
        log.debug("Setting reconnection time (ms): {}", timeMs);
        reconnectionTimeMs = timeMs;
    }

    @Override
    public void setLastEventId(final String id) {
        log.debug("Setting last event id: {}", id);
        lastEventId = id;
    }

    @Override
    public String getLastEventId() {
        return lastEventId;
    }

    @Override
    public void dispatchEvent(final Event event) {
        // The parser calls this on the background thread, and publishProgress moves the event to
        // the UI thread.
        publishProgress(event);
    }

    public void terminate() {
        log.debug("Terminating #sse task.");
        // cancel(true) in the finally block runs even if disconnect throws. It interrupts the
        // background thread and makes isCancelled true, so the read loop stops.
        try {
            disconnect();
        } catch (RuntimeException e) {
            log.debug("#caught #runtimeException {} while #disconnecting from #sse source.", e.getMessage());
        } finally {
            // Use the `cancel()` method which cleans-up resources at the
            // end of `doInBackground(...)`.
            cancel(true);
        }
    }

    protected void disconnect() {
        // Synchronized so that a concurrent terminate and the finally block cannot both fetch and
        // close the same connection before one of them clears it.
        synchronized (this) {
            // Disconnect the HTTP connection.
            final HttpURLConnection connection = getConnection();
            if (connection != null) {
                connection.disconnect();
            }
            setConnection(null);

            // Update the `readyState` field.
            getEventSource().updateReadyState(this, ReadyState.CLOSED);
        }
    }
}
