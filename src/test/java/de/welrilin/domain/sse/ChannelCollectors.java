package de.welrilin.domain.sse;

import java.util.Observer;

/**
 * The SSE channel collectors live as long as the process, which under Robolectric spans many
 * tests: this lets a test start as a new process would.
 */
public final class ChannelCollectors {
    private ChannelCollectors() {
    }

    /** Forgets the page each collector saw last and drops the observer (the old application). */
    public static void forget(Observer observer) {
        for (SsePolicy policy : SsePolicy.values()) {
            SseChannelCollector collector = policy.getChannelCollector();
            collector.deleteObserver(observer);
            collector.setLastUrl(null);
            collector.setLastEventId(null);
        }
    }
}
