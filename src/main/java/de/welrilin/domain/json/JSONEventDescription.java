/*
 * Reads an event description made of string fields, a tag list and a poll interval that defaults
 * to 60 seconds. The delivery method string is compared against three fixed method constants, one
 * per check. An absent method reads as an empty string and so matches none of them.
 */
package de.welrilin.domain.json;

import java.util.List;

/**
 * An event from a JSON item.
 */
public class JSONEventDescription extends AbstractJSONObject {

    /**
     * Default poll interval.
     */
    public static final int DEFAULT_POLL_INTERVAL_SECONDS = 60;

    /**
     * Method poll sse.
     */
    public static final String VALUE_METHOD_POLL_SSE = "poll-sse";

    /**
     * Method "sse"
     */
    public static final String VALUE_METHOD_SSE = "sse";

    /**
     * Method: ua-apns
     */
    public static final String VALUE_METHOD_UA_APNS = "ua-apns";

    public JSONEventDescription(Object o) {
        super(o);
    }

    public String getChannel() {
        return stringFromJsonObject("channel");
    }

    public String getFeedMode() {
        return stringFromJsonObject("feed_mode");
    }

    public String getLastEventId() {
        return stringFromJsonObject("last_event_id");
    }

    public String getMethod() {
        return stringFromJsonObject("method");
    }

    public String getRelativeUrlString() {
        return stringFromJsonObject("url");
    }

    /**
     * The 60-second default applies only when the key is absent; a value that is present but not
     * numeric gives 0.
     */
    public int getPollIntervalSeconds() {
        // use default if absent
        return intFromJsonObject("intervalSeconds", DEFAULT_POLL_INTERVAL_SECONDS);
    }

    public boolean isPushSSE() {
        // getMethod never returns null, so equals can be called without a null check.
        String method = getMethod();
        return method.equals(VALUE_METHOD_SSE);
    }

    public boolean isPollSSE() {
        String method = getMethod();
        return method.equals(VALUE_METHOD_POLL_SSE);
    }

    public boolean isUAAPNS() {
        String method = getMethod();
        return method.equals(VALUE_METHOD_UA_APNS);
    }

    /**
     * Tags come back as Integers only when all of them parse as ints, and otherwise as strings; a
     * single non-array value becomes a one-item list.
     */
    public List<?> getTags() {
        return listFromJsonObject("tags");
    }
}
