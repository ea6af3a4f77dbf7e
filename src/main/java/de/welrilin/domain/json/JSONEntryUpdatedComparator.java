package de.welrilin.domain.json;

import java.util.Comparator;
import java.util.Date;

/**
 * Compare two entries on the /updated/ scheme.
 */
public class JSONEntryUpdatedComparator implements Comparator<JSONEntry> {

    /**
     * Default constructor.
     */
    public JSONEntryUpdatedComparator() {
        super();
    }

    /**
     * Compare two entries on the /updated/ scheme.
     *
     * @return standard comparison result.
     */
    @Override public int compare(JSONEntry left, JSONEntry right) {
        int result;
        Date leftDate = left.getUpdated();
        Date rightDate = right.getUpdated();
        // Identity check: two null dates compare equal here.
        if (leftDate == rightDate) {
            result = 0;

            // true sorting means we put most recent first here.
        } else if (leftDate == null) { // left objects are sorted ex-aequo but later than right
            result = 1;
        } else if (rightDate == null) { // anything is lower than null date.
            result = -1;
        } else {
            // The arguments are reversed so newer dates sort first. Entries without a date sort
            // after all dated ones.
            result = rightDate.compareTo(leftDate);
        }
        return result;
    }
}
