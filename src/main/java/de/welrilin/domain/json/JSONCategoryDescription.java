/*
 * Wraps a category object. It reads the label and scheme as strings, the term as a list, and the
 * first term as an int when it parsed as an Integer.
 */
package de.welrilin.domain.json;

import java.util.List;

/**
 * Category description.
 */
public class JSONCategoryDescription extends AbstractJSONObject {

    /**
     * Sentinel that getIntegerTerm returns when there is no integer term; a real term equal to
     * Integer.MAX_VALUE looks the same.
     */
    public static final int UNKNOWN_INTEGER = Integer.MAX_VALUE;

    public JSONCategoryDescription(Object o) {
        super(o);
    }

    // value keys
    public String getLabel() {
        return stringFromJsonObject("label");
    }

    public String getScheme() {
        return stringFromJsonObject("scheme");
    }

    public List<?> getTerms() {
        return listFromJsonObject("term");
    }

    /**
     * Get the integer term.
     *
     * @return the integer term or UNKNOWN_INTEGER.
     */
    public int getIntegerTerm() {
        List<?> terms = getTerms();
        if (terms.size() >= 1) {
            Object term = terms.get(0);
            if (term instanceof Integer) {
                return (Integer) term;
            }
        }
        return UNKNOWN_INTEGER;
    }

}
