package de.welrilin.domain.sse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a text/event-stream one line at a time (line terminators already removed) and hands
 * each complete event to the task. A blank line dispatches the buffered event; the last event id
 * is kept by the task and persists across events.
 */
public class EventStreamParser {
    protected final static Logger Logger = LoggerFactory.getLogger(EventStreamParser.class);

    protected final EventSourceTaskInterface task;

    protected String eventType = null;
    protected StringBuilder data = new StringBuilder();

    public EventStreamParser(EventSourceTaskInterface task) {
        this.task = task;
    }

    public void line(String line) {
        if (line.isEmpty()) {
            dispatch();
            return;
        }
        if (line.startsWith(":")) {
            // comment
            return;
        }
        String field;
        String value;
        int colon = line.indexOf(':');
        if (colon == -1) {
            field = line;
            value = "";
        } else {
            field = line.substring(0, colon);
            value = line.substring(colon + 1);
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
        }
        switch (field) {
            case "event":
                eventType = value;
                break;
            case "data":
                data.append(value).append('\n');
                break;
            case "id":
                task.setLastEventId(value);
                break;
            case "retry":
                if (value.matches("[0-9]+")) {
                    try {
                        task.setReconnectionTimeMs(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        Logger.debug("#sse #retry out of range: {}", value);
                    }
                }
                break;
            default:
                Logger.debug("#sse field ignored: {}", field);
        }
    }

    /**
     * Without data nothing is dispatched, but the type buffer is cleared all the same.
     */
    protected void dispatch() {
        if (data.length() > 0) {
            // The last data line's newline is dropped.
            data.setLength(data.length() - 1);
            String type = (eventType == null || eventType.isEmpty()) ? "message" : eventType;
            task.dispatchEvent(new Event(EventType.fromString(type), data.toString(), task.getLastEventId()));
        }
        eventType = null;
        data = new StringBuilder();
    }
}
