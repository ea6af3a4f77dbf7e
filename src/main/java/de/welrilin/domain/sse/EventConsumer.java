package de.welrilin.domain.sse;

/**
 * Interface for any consumer of {@link Event}.
 */
public interface EventConsumer {
    /**
     * Called with an {@link Event} whenever receiving on is complete.
     *
     * @param event The {@link Event}.
     */
    void consumeEvent(Event event);
}
