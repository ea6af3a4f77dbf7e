/*
 * Base wrapper around an org.json JSONObject that gives subclasses typed readers keyed by field
 * name. Missing or malformed values mostly become defaults: empty strings, null dates, empty lists
 * or iterables, or a default int chosen by the caller. Arrays of nested objects are returned
 * through MappedJSONArray, and each element is wrapped by the subtype's constructor that takes an
 * Object. Date strings are parsed through ParsedDatesCache.
 */
package de.welrilin.domain.json;

import de.welrilin.domain.utils.MappedJSONArray;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractJSONObject {

    protected final JSONObject jsonObject;

    public AbstractJSONObject(Object jsonObject) {
        // Any argument that is not a JSONObject becomes null here, so the check below rejects it;
        // a null argument is rejected the same way.
        this(jsonObject instanceof JSONObject ? (JSONObject) jsonObject : null);
        if (this.jsonObject == null) {
            throw new IllegalStateException("JSONMap expected.");
        }
    }

    /**
     * Unlike the Object constructor, this one stores the value without any null check.
     */
    public AbstractJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Returns an empty string for a missing key and never returns null, so callers can test the
     * result with isEmpty or equals.
     */
    public String stringFromJsonObject(String key) {
        String result = getJsonObject().optString(key);
        if (result == null)
            return "";
        else
            return result;
    }

    public <T2 extends AbstractJSONObject> Iterable<T2> iterableFromJSONObject(String key,
            Class<T2> subtype) {
        Iterable<T2> wrapper = null;
        try {
            // The subtype must declare a public constructor taking Object; if it does not, the
            // catch below returns an empty list.
            final Constructor cons = subtype.getConstructor(Object.class);
            // getJSONArray throws when the key is missing or is not an array, and that case also
            // falls through to the empty-list fallback.
            JSONArray array = getJsonObject().getJSONArray(key);
            wrapper = new MappedJSONArray<>(array, elem -> {
                try {
                    return (T2) cons.newInstance(elem);
                } catch (Exception exception) {
                    // If an element's constructor fails, the mapping function reports it as an
                    // unchecked JSONRuntimeException.
                    throw new JSONRuntimeException(
                            "Cannot create instance of class: " + cons.getName());
                }
            });
        } catch (Exception ex) {
            wrapper = Collections.emptyList();
        }
        return wrapper;
    }

    public Date dateFromJsonObject(String key) {
        String dateString = stringFromJsonObject(key);
        // A missing or empty date returns null before any parsing is tried, and a parse failure
        // also returns null.
        if ("".equals(dateString)) {
            return null;
        }
        try {
            return ParsedDatesCache.get(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns Integers when every value parses as an int, and otherwise the raw strings. For
     * example, ["1","2"] gives [1,2], but ["1","x"] gives ["1","x"].
     */
    public List<?> listFromJsonObject(String key) {
        JSONObject jsonObject = getJsonObject();
        if (!jsonObject.has(key)) {
            return Collections.emptyList();
        }
        // optJSONArray returns null for a value that is not an array, so a single scalar is
        // treated as a one-element list.
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        List<String> strVal = null;
        if (jsonArray != null) // array of values
        {
            int len = jsonArray.length();
            strVal = new ArrayList<String>(len);
            for (int i = 0; i < len; ++i) {
                strVal.add(jsonArray.optString(i));
            }
        } else // single value
        {
            strVal = Collections.singletonList(jsonObject.optString(key));
        }

        int len = strVal.size();
        List<Object> intList = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            try {
                intList.add(Integer.valueOf(strVal.get(i)));
            } catch (NumberFormatException e) { // not all numbers: keep the strings
                return strVal;
            }
        }
        return intList;
    }

    /**
     * Only the presence of the key decides the branch: a value that is present but not numeric
     * gives optInt's 0, not defaultValue.
     */
    public int intFromJsonObject(String key, int defaultValue) {
        JSONObject jsonObject = getJsonObject();
        if (jsonObject.has(key)) {
            return jsonObject.optInt(key);
        } else {
            return defaultValue;
        }
    }
}
