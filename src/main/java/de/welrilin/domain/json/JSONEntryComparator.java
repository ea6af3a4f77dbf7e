package de.welrilin.domain.json;

import de.welrilin.dpamobil.util.DispatchOnce;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare two entries for having greater or lesser sort order.
 */
public class JSONEntryComparator implements Comparator<JSONEntry> {

    /**
     * Key "updated".
     */
    public static final String UPDATED_SCHEME = "updated";

    /**
     * For error handling and storage.
     */
    protected static final Logger Logger = LoggerFactory.getLogger(JSONEntryComparator.class);

    /**
     * For schemes like updated. Needed because we want to flip the greater/lower logic.
     * For the updated comparator, lower means older. We want newer first.
     */
    protected final Comparator<JSONEntry> updatedComparator = new JSONEntryUpdatedComparator();

    /**
     * Storage for simple (schemes=updated) compare check.
     */
    protected final boolean updatedSchemeOnly;

    /**
     * The schemes to compare on, in order.
     */
    protected final List<?> schemes;

    /**
     * Error logging for throwing Comparator activities.
     */
    protected DispatchOnce.Token onceLoggedToken = new DispatchOnce.Token();

    /**
     * True only for exactly one scheme, "updated".
     */
    public boolean isUpdatedSchemeOnly() {
        return updatedSchemeOnly;
    }

    /**
     * Constructor.
     *
     * @param schemes the list of schemes. Must not be null.
     */
    public JSONEntryComparator(List<?> schemes) {
        super();
        this.schemes = schemes;
        // An empty scheme list makes every pair compare equal.
        this.updatedSchemeOnly = schemes.size() == 1 && schemes.get(0).equals(UPDATED_SCHEME);
    }

    public List<?> getSchemes() {
        return schemes;
    }

    protected Comparator<JSONEntry> getUpdatedComparator() {
        return this.updatedComparator;
    }

    // Comparator
    @SuppressWarnings("unchecked") @Override public int compare(JSONEntry left, JSONEntry right) {
        int result = 0;

        // The fast path sorts by date only, newest first.
        if (this.isUpdatedSchemeOnly()) {
            result = getUpdatedComparator().compare(left, right);

        } else {

            // Schemes are applied in list order, and the first non-zero result decides. "updated"
            // sorts newest first; every other scheme sorts ascending.
            for (Object scheme : getSchemes()) {
                if (UPDATED_SCHEME.equals(scheme)) {
                    result = getUpdatedComparator().compare(left, right);

                } else {
                    result = compareScheme(scheme, left, right);
                }
                if (result != 0) {
                    break;
                }
            } // for

        } // else

        return result;
    }

    /**
     * Compare two entries on a given scheme.
     *
     * @return the comparison result.
     */
    @SuppressWarnings("unchecked")
    public int compareScheme(Object scheme, JSONEntry left, JSONEntry right) {
        int result;
        // Values come from getValueForScheme: a Date for "updated", else a top-level value, else a
        // category's first term.
        Object leftValue = left.getValueForScheme(scheme);
        Object rightValue = right.getValueForScheme(scheme);

        // default: compare equal.
        result = 0;

        // absent values sort before present ones.
        if ((leftValue == null)) {
            if ((rightValue == null)) {
                result = 0; // result is already '0'
            } else {
                result = -1; // null sorts before any value
            }
        } else if (rightValue == null) {
            result = 1; // any value sorts after null
        } else if ((leftValue == rightValue)) {
            result = 0; // result is already '0'
        } else {
            // interesting case:
            try {
                // now compare.
                if ((leftValue instanceof String) && (rightValue instanceof String)) {
                    result = ((String) leftValue).compareTo((String) rightValue);
                } else if ((leftValue instanceof Date) && (rightValue instanceof Date)) {
                    result = ((Date) leftValue).compareTo((Date) rightValue);
                } else if ((leftValue instanceof Integer) && (rightValue instanceof Integer)) {
                    result = ((Integer) leftValue).compareTo((Integer) rightValue);
                } else if ((leftValue instanceof Number) && (rightValue instanceof Number)) {
                    result = Double.compare(((Number) leftValue).doubleValue(), ((Number) rightValue).doubleValue());
                } else {

                    // fall back to string comparison
                    result = String.valueOf(leftValue).compareTo(String.valueOf(rightValue));
                }

            } catch (Throwable e) {
                // never throw up from a comparator. Java does not like it.
                logComparatorError(leftValue, rightValue, scheme, e);
                // The pair is treated as equal so that sorting goes on.
                result = 0;
            }
        }

        return result;
    }

    /**
     * Have error logged once.
     *
     * @param leftValue  some left value.
     * @param rightValue some right value.
     * @param scheme     the scheme that causes the trouble.
     * @param throwable  the throwable raised.
     */
    protected void logComparatorError(Object leftValue, Object rightValue, Object scheme,
            final Throwable throwable) {
        // The token belongs to this comparator instance, so each instance has its own logging
        // state.
        DispatchOnce.run(onceLoggedToken, () -> {
            Logger.error(
                    "Cannot compare left value {} with right value {}. Faulty #scheme: {}. Exception: {}",
                    leftValue, rightValue, scheme, throwable.getMessage());
        });
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append(" #schemes=");
        List<?> scm = getSchemes();
        for (Object any : scm) {
            result.append(any);
            if (any != scm.get(scm.size() - 1)) {
                result.append(",");
            }
        }
        return result.toString();
    }
}
