package de.welrilin.domain.loadable;

import java.util.Arrays;

/**
 * Map key over the group-by values of an entry, in the order of the group-by schemes. Two keys
 * are equal when their values are equal element by element.
 */
public class SectionGroupKey {

    protected final Object[] values;

    public SectionGroupKey(Object[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof SectionGroupKey) {
            return Arrays.equals(values, ((SectionGroupKey) object).values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return super.toString() + " values=" + Arrays.toString(values);
    }
}
