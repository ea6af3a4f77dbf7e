/*
 * Binds the shared collector logic to SsePolicy.PUSH, and throws IllegalStateException if a second
 * instance is constructed.
 */
package de.welrilin.domain.sse;

final class SseChannelCollectorForPush extends SseChannelCollector {

    static boolean AlreadyCreated;

    SseChannelCollectorForPush() {
        if(AlreadyCreated)
            throw new IllegalStateException("This class is to be used as a singleton.");
        AlreadyCreated = true;
    }

    @Override
    public SsePolicy getSsePolicy() {
        return SsePolicy.PUSH;
    }


}
