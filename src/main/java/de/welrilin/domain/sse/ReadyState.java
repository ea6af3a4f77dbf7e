/*
 * Connection states, each carrying a numeric code: 0, 1 or 2.
 */
package de.welrilin.domain.sse;

public enum ReadyState {
    CONNECTING(0),
    OPEN(1),
    CLOSED(2);

    public final int stateCode;

    ReadyState(int stateCode) {
        this.stateCode = stateCode;
    }
}
