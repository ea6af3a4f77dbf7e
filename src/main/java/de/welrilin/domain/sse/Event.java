/*
 * Holds one server-sent event: its type, its raw data string and its id. The data is parsed as
 * JSON on first access and the result is cached, and the accessors read the "channel", "event",
 * "item" and "items" fields from it. The event also counts its outstanding processing steps: a
 * caller sets the count, each step calls notifyProcessed, and once the count drops to zero or
 * below, observers receive the finish notification.
 */
package de.welrilin.domain.sse;

import de.welrilin.domain.json.JSONEntry;
import de.welrilin.domain.utils.MappedJSONArray;
import de.welrilin.domain.utils.ObservableWithWeakReferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event extends ObservableWithWeakReferences {
    protected final static Logger Logger = LoggerFactory.getLogger(Event.class);

    /**
     * Observers match this argument by reference, so this exact String instance must be passed.
     * The package name and the suffix are joined with no separator.
     */
    public final static String NOTIFICATION_EVENT_FINISHED_PROCESSING = Event.class.getPackage().getName() + "NotificationEventFinishedProcessing";
    /**
     * Shared marker for data that failed to parse. isDataValidJson compares against it by
     * reference, so data that parses to an empty object still counts as valid.
     */
    protected final static JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    protected final EventType eventType;
    protected final String eventId;
    protected final String data;
    /**
     * Null means the data has not been parsed yet.
     */
    protected JSONObject jsonObject = null;
    /**
     * Steps still outstanding before the event counts as finished; notifyProcessed counts them
     * down.
     */
    protected AtomicInteger countOfProcessSteps = new AtomicInteger(0);

    /**
     * Only the type is required; data and eventId may be null.
     */
    public Event(EventType eventType, String data, String eventId) {
        if (eventType == null) {
            throw new IllegalArgumentException("No event type given.");
        }
        this.eventType = eventType;
        this.data = data;
        this.eventId = eventId;
    }

    public boolean isHeartbeat() {
        return eventType.isHeartbeat();
    }

    public boolean isReset() {
        return eventType.isReset();
    }

    public boolean isIdle() {
        return eventType.isIdle();
    }

    public boolean isAdd() {
        return eventType.isAdd();
    }

    public boolean isUpdate() {
        return eventType.isUpdate();
    }

    public boolean isDelete() {
        return eventType.isDelete();
    }

    public boolean isDeleteMany() {
        return eventType.isDeleteMany();
    }

    public boolean isPseudo() {
        return eventType.isPseudo();
    }

    public boolean isUnknown() {
        return eventType.isUnknown();
    }

    /**
     * Parses at most once per event that parses successfully. On failure it logs the error and
     * caches the shared empty marker, so later calls return that marker instead of parsing again.
     */
    public JSONObject getJsonObject() {
        if (jsonObject == null) {
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                Logger.error("#error parsing #JSON: {}", e.getMessage());
                jsonObject = EMPTY_JSON_OBJECT;
            }
        }
        return jsonObject;
    }

    public boolean isDataValidJson() {
        return EMPTY_JSON_OBJECT != getJsonObject();
    }

    public boolean hasEventId() {
        return getEventId() != null;
    }

    public String getEventId() {
        return eventId;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return super.toString() + "<event:" + eventType.getName() + " eventId:" + eventId + " data: " + data + ">";
    }

    public String getChannel() {
        // optString yields an empty string, not null, when "channel" is missing.
        return getJsonObject().optString("channel");
    }

    public String getEventString() {
        return getJsonObject().optString("event");
    }

    /**
     * Returns null when "item" is missing or is not a JSON object.
     */
    public JSONEntry getItem() {
        JSONObject json = getJsonObject().optJSONObject("item");
        if (json == null) {
            return null;
        }
        return new JSONEntry(json);
    }

    /**
     * Returns null, not an empty list, when "items" is missing or is not an array. Otherwise each
     * element is wrapped as a JSONEntry through MappedJSONArray and copied into a read-only list.
     */
    public List<JSONEntry> getItems() {
        List<JSONEntry> entries = new ArrayList<>();
        JSONArray json = getJsonObject().optJSONArray("items");
        if (json == null) {
            return null;
        }
        for (JSONEntry entry : new MappedJSONArray<>(json, JSONEntry::new)) {
            entries.add(entry);
        }

        return Collections.unmodifiableList(entries);
    }

    public void notifyProcessed() {
        // With a count of 2, the first call leaves 1 and sends nothing; the second reaches 0 and
        // notifies. With a count of 0, the decrement gives -1, which is reset to 0 and still
        // notifies. setChanged is required because Observable delivers only after the changed flag
        // is set.
        if (countOfProcessSteps.decrementAndGet() <= 0) {
            countOfProcessSteps.set(0);
            setChanged();
            notifyObservers(NOTIFICATION_EVENT_FINISHED_PROCESSING);
        }
    }

    /**
     * Overwrites any count in progress rather than adding to it.
     */
    public void setCountOfProcessSteps(int count) {
        countOfProcessSteps.set(count);
    }

    public int getCountOfProcessSteps() {
        return countOfProcessSteps.get();
    }
}
