/*
 * Callbacks a stream task exposes: reconnection delay, last event id and delivery of parsed
 * events.
 */
package de.welrilin.domain.sse;

public interface EventSourceTaskInterface {

    int getReconnectionTimeMs();

    void setReconnectionTimeMs(final int reconnectionTimeMs);

    void setLastEventId(final String lastEventId);

    String getLastEventId();

    void dispatchEvent(final Event event);

}
