package de.welrilin.domain.items;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator of #uniqueItemIds.
 */
public class UniqueItemIdSource {

    /**
     * Log available for subclasses.
     */
    protected static Logger log = LoggerFactory.getLogger(UniqueItemIdSource.class);

    /**
     * The last source for ints.
     */
    protected static AtomicInteger LastUniqueId = new AtomicInteger(0);

    /**
     * Get the next unique id. Only logs an error if source is exhausted yet still returns 0.
     *
     * @return the next unique item id. Usually 1 or larger. Can be 0 if source is exhausted.
     */
    public static int nextId() {
        // incrementAndGet wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, so negative ids come
        // first. The error is logged only when the counter reaches 0 again, after 2^32 calls.
        int result = LastUniqueId.incrementAndGet();
        if (result == 0) {
            log.error("#id space exhausted., ID space exhausted: IDs will repeat now.");
        }
        return result;
    }
}
