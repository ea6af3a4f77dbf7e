/*
 * Turns a SectionItem into a control row that keeps its label and URL, reports neither entry nor
 * section, and has no Entry.
 */
package de.welrilin.dpamobil.adapter;

import de.welrilin.domain.loadable.Entry;

public class ControlRowItem extends SectionItem {

    protected ControlRowItem(SectionItem item) {
        super(item.getSectionLabel(), item.getUrlString());
    }

    @Override
    public boolean isEntry() {
        return false;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isControlRow() {
        return true;
    }

    @Override
    public Entry getEntry() {
        return null;
    }
}
