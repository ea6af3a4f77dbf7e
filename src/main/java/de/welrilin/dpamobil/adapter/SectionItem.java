/*
 * A list row that marks a section: it reports itself as a section, never as an entry or control
 * row, and carries only a label and a URL string. Its unique id is drawn from UniqueItemIdSource
 * once per instance, so two sections with the same label and URL still get different ids.
 */
package de.welrilin.dpamobil.adapter;

import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.items.UniqueItemIdSource;
import de.welrilin.domain.loadable.Entry;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Section with url string.
 */
public class SectionItem implements ItemWithUniqueId {
    protected final static Logger log = LoggerFactory.getLogger(SectionItem.class);
    protected final String label, urlString;
    protected final int uniqueItemId;

    protected SectionItem(String label, String urlString) {
        super();
        this.label = label;
        this.urlString = urlString;
        // The id is taken at construction, so it stays fixed for the object's life.
        this.uniqueItemId = UniqueItemIdSource.nextId();
    }

    @Override
    public int getUniqueItemId() {
        return uniqueItemId;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isControlRow() {
        return false;
    }

    @Override
    public boolean isEntry() {
        return false;
    }

    @Override
    public String getSectionLabel() {
        return label;
    }

    @Override
    public String getUrlString() {
        return urlString;
    }

    public URL getUrl() {
        try {
            // The URL is parsed anew on every call rather than stored.
            return new URL(getUrlString());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL string gives null, so callers must handle a null URL.
            return null;
        }
    }

    @Override
    public Entry getEntry() {
        // Sections have no entry, so this is always null.
        return null;
    }
}
