/*
 * Maps server-sent event type names to enum constants. Each constant overrides exactly one isX
 * predicate to return true, and the shared defaults return false. A static lookup table is keyed
 * by lowercased name, and fromString normalizes its input the same way before looking it up.
 */
package de.welrilin.domain.sse;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
    RESET ("reset") {
        public boolean isReset() { return true; }
    },
    IDLE ("idle") {
        public boolean isIdle() { return true; }
    },
    ADD ("add") {
        public boolean isAdd() { return true; }
    },
    DELETE ("delete") {
        public boolean isDelete() { return true; }
    },
    DELETE_MANY ("delete-many") {
        public boolean isDeleteMany() { return true; }
    },
    UPDATE ("update") {
        public boolean isUpdate() { return true; }
    },
    HEARTBEAT ("heartbeat") {
        public boolean isHeartbeat() { return true; }
    },
    PSEUDO ("pseudo") {
        public boolean isPseudo() { return true; }
    },
    MESSAGE ("message") {
        public boolean isMessage() { return true; }
    },
    UNKNOWN ("unknown") {
        public boolean isUnknown() { return true; }
    };

    /**
     * Filled in the static block below, which runs after every constant exists, so values() is
     * complete.
     */
    static Map<String, EventType> map;

    static {
        EventType[] eventTypes = values();
        map = new HashMap<>();
        for(EventType e : eventTypes) {
            map.put(e.getName().toLowerCase(), e);
        }
    }
    final String name;
    EventType(String name) {
        this.name = name;
    }
    public String getName() { return this.name; }
    /**
     * Lowercases, then trims, so " ADD " becomes "add" and resolves to ADD. Names with no match
     * return UNKNOWN rather than null, and a null name throws NullPointerException from
     * toLowerCase.
     */
    public static EventType fromString(String name) {
        String trimmedLowercased = name.toLowerCase().trim();
        EventType eventType = map.get(trimmedLowercased);
        return eventType == null ? EventType.UNKNOWN : eventType;
    }
    public boolean isReset() { return false; }
    public boolean isIdle() { return false; }
    public boolean isUpdate() { return false; }
    public boolean isMessage() { return false; }
    public boolean isDelete() { return false; }
    public boolean isDeleteMany() { return false; }
    public boolean isAdd() { return false; }
    public boolean isHeartbeat() { return false; }
    public boolean isPseudo() { return false; }
    public boolean isUnknown() { return false; }
}
