/*
 * Maps each kind of list cell to a numeric view-type code and to the FeedAdapter method that
 * builds its view. FeedAdapter.getView picks a constant with getCellType and calls its getView
 * with first and last flags. Every constant passes the negated first flag as the top-line switch.
 * The section and control-row constants drop the last flag, and the control row also drops the
 * recycled view.
 */
package de.welrilin.dpamobil.adapter;

import android.view.View;
import android.view.ViewGroup;

import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.util.Utils;

public enum FeedAdapterCellType {
    PLAIN_ENTRY(0) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            // The cast relies on getCellType choosing PLAIN_ENTRY only for items that are entries.
            return adapter.getPlainEntryView(
                (Entry)item,
                !isFirst,
                isLast,
                convertView,
                parent);
        }
    },

    SECTION(1) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            // No bottom-line flag is passed, because getSectionView always asks for a bottom line.
            return adapter.getSectionView(
                item,
                !isFirst,
                convertView,
                parent);
        }
    },

    GALLERY(2) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            // GALLERY and PICTURE_GALLERY share getInlineGalleryView and differ only in which
            // inline feed of the entry they hand over.
            return adapter.getInlineGalleryView(
                ((Entry) item).getInlineGalleryFeed(),
                !isFirst,
                isLast,
                convertView,
                parent);
        }
    },

    CONTROL_ROW(3) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            // convertView is not passed on, so the control row view is inflated anew on each call.
            return adapter.getControlRowView(
                item,
                !isFirst,
                parent);
        }
    },

    PICTURE_GALLERY(4) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            return adapter.getInlineGalleryView(
                ((Entry) item).getImageInlineGalleryFeed(),
                !isFirst,
                isLast,
                convertView,
                parent);
        }
    },

    ENTRY_WITH_THUMBNAIL(5) {
        @Override
        protected View getView(
            FeedAdapter adapter,
            ItemWithUniqueId item,
            boolean isFirst,
            boolean isLast,
            View convertView,
            ViewGroup parent)
        {
            return adapter.getEntryWithThumbnailView(
                (Entry) item,
                !isFirst,
                isLast,
                convertView,
                parent);
        }
    };

    /**
     * getItemViewType returns this value, and getViewTypeCount returns values().length, so codes
     * must stay within 0 to values().length - 1.
     */
    final int code;

    FeedAdapterCellType(int code) {
        this.code = code;
    }

    static {
        // In debug builds each code must equal its declaration index; for example, PICTURE_GALLERY
        // is fifth, so its code must be 4. Reordering constants without renumbering them throws
        // when the enum class loads.
        if(Utils.isDebug()) {
            int i = 0;
            for(FeedAdapterCellType c: values()) {
                if(i++ != c.code) {
                    throw new IllegalStateException("Inconsistent cell type codes.");
                }
            }
        }
    }

    protected abstract View getView(
        FeedAdapter adapter,
        ItemWithUniqueId item,
        boolean isFirst,
        boolean isLast,
        View convertView,
        ViewGroup parent);
}
