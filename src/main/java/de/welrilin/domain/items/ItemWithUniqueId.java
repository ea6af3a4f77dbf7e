/*
 * Contract for items that carry a unique int id and a URL, and report whether they are a section,
 * an entry or a control row.
 */
package de.welrilin.domain.items;

import de.welrilin.domain.loadable.Entry;

/**
 * Interface for items with #uniqueItemId.
 */
public interface ItemWithUniqueId {
    int getUniqueItemId();
    String getUrlString();
    boolean isSection();
    boolean isEntry();
    boolean isControlRow();
    String getSectionLabel();
    Entry getEntry();
}
