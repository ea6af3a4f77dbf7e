package de.welrilin.dpamobil.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.json.JSONMediaGroupContentDescription;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.Image;
import de.welrilin.domain.utils.Helpers;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.EntryListFragment;
import de.welrilin.dpamobil.activities.EntrySlidePageFragment;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserverWrapper;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableSingleTapDetector;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageCache;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageViewObservingCache;
import de.welrilin.dpamobil.uiwidgets.layouts.CheckableRelativeLayoutWithUrgency;
import de.welrilin.dpamobil.uiwidgets.pagerview.ActivatableViewPager;
import de.welrilin.dpamobil.uiwidgets.progressview.ObservingProgressBar;
import de.welrilin.dpamobil.uiwidgets.textview.EmphasisTextView;
import de.welrilin.dpamobil.uiwidgets.textview.RelativeDateTextView;
import de.welrilin.dpamobil.util.Fix;
import de.welrilin.dpamobil.util.Utils;
import de.welrilin.dpamobil.views.PageIndicatorDataSetObserver;
import de.welrilin.dpamobil.views.PageIndicatorView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List adapter over a Feed whose cells are entries, sections, inline galleries and at most one
 * control row. The control row has no extra position of its own: it replaces the section item at
 * controlRowIndex. getCount therefore always equals the feed's count, whether or not a control row
 * is shown.
 */
public class FeedAdapter extends BaseAdapter implements ListAdapter {
    protected static final Logger log = LoggerFactory.getLogger(FeedAdapter.class);

    private static final String ANIMATOR_ALPHA = "alpha";

    public static final int CONTROL_ROW_NOT_SET = -1;

    protected final PluggableObserverWrapper<Feed> feedObserver;
    protected final boolean feedSectionedByFeeds;
    protected final EntryListFragment.Callbacks callbacks;
    protected final LayoutInflater inflater;
    protected final ImageCache galleryCache;
    protected final ImageCache iconCache;
    protected final ImageDescriptionResolver iconResolver;
    protected final int transparentColor;
    protected final int accentColor;
    protected final int cellLineColor;
    protected final int sectionLineColor;

    protected int controlRowIndex = CONTROL_ROW_NOT_SET;
    protected ControlRowItem controlRowItem = null;  // null if none there

    public FeedAdapter(
        Feed feed,
        EntryListFragment.Callbacks callbacks,
        LayoutInflater inflater,
        View view,
        ImageCache galleryCache,
        ImageCache iconCache,
        ImageDescriptionResolver iconResolver
        )
    {
        feedObserver = new PluggableObserverWrapper<>(feed,
            (observable, arg) -> {
                // Notifications with neither an observable nor an argument are ignored.
                if(null == observable && null == arg) return;

                log.debug("#feed #changed. #feed is: {}", getFeed());

                // A feed change invalidates the stored control row index, so the row is dropped.
                // unsetControlRow already notifies, which is why notifyDataSetChanged is not
                // called twice here.
                if(hasControlRow()) {
                    log.debug("Feed changed event: hiding #controlrow.");
                    unsetControlRow();
                } else {
                    notifyDataSetChanged();
                }
            });

        this.feedSectionedByFeeds = feed.isSectionedByFeeds();
        this.callbacks = callbacks;
        this.inflater = inflater;
        this.galleryCache = galleryCache;
        this.iconCache = iconCache;
        this.iconResolver = iconResolver;
        // Colours are resolved once from the view's context and reused for every cell.
        Context ctx = view.getContext();
        this.transparentColor = ContextCompat.getColor(ctx, android.R.color.transparent);
        this.accentColor = ContextCompat.getColor(ctx, R.color.accent_color_solid);
        this.cellLineColor = ContextCompat.getColor(ctx, R.color.cell_line_color);
        this.sectionLineColor = ContextCompat.getColor(ctx, R.color.section_line_color);
    }

    public ImageCache getIconCache() {
        return iconCache;
    }

    public ImageCache getGalleryCache() {
        return galleryCache;
    }

    public ImageDescriptionResolver getIconResolver() { return iconResolver; }

    /**
     * Obtains the EntryList Activity where this adapter is running, if any.
     *
     * @return The EntryList Activity instance, or null if not running
     * on an EntryList Activity.
     */
    protected EntryListActivity getEntryListActivity() {
        EntryListFragment.Callbacks callbacks = getCallbacks();
        if(callbacks instanceof  EntryListActivity) {
            return (EntryListActivity)callbacks;
        }

        log.debug("No entry list #activity associated: touches not handled.");
        return null;
    }

    protected PluggableObserverWrapper<Feed> getFeedObserver() {
        return feedObserver;
    }

    /**
     * Feed list adapters that have sections are sectioned by feeds.
     *
     * @return True if this adapter's sections represent feeds, as
     *         opposed to sections in entry lists.
     */
    public boolean isFeedSectionedByFeeds() {
        return feedSectionedByFeeds;
    }

    /**
     * Obtains the current feed of this adapter.
     *
     * @return The Feed object of this adapter.
     */
    public Feed getFeed() {
        return getFeedObserver().getObservable();
    }

    /**
     * The callbacks injected upon this adapter's creation.
     *
     * @return The callbacks.
     */
    public EntryListFragment.Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * The layout inflater.
     *
     * @return The layout inflater.
     */
    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Is there a control row item inside the feed items currently?
     *
     * @return True if we have a control row.
     */
    public boolean hasControlRow() {
        return CONTROL_ROW_NOT_SET != controlRowIndex;
    }

    /**
     * Inserts the control row virtual item at the given section index.
     *
     * The index must point at a section, or an exception is thrown.
     *
     * @param idx The adapter index of the section item.
     */
    public void setControlRowIndex(int idx) {
        // Only the lower bound is checked here; the upper bound is left to the feed's getItem.
        if(0 > idx) {
            throw new IllegalArgumentException(
                new StringBuilder("Control row index must be >=0: index here is ")
                    .append(idx)
                    .toString());
        }

        // If idx is the current control row index, this returns the control row item, not the
        // section beneath it.
        ItemWithUniqueId item = getItem(idx);

        // The control row may also be set over itself.
        if(!item.isSection() && !item.isControlRow()) {
            throw new IllegalArgumentException("Control row works on section indexes");
        }

        // Set the index and reset the item.
        controlRowIndex = idx;
        // The cast works for a control row item too, because ControlRowItem must be assignable to
        // SectionItem; handleControlRowSectionMoved passes it as a SectionItem.
        controlRowItem = new ControlRowItem((SectionItem) item);

        notifyDataSetChanged();
    }

    /**
     * Hides the control row.
     */
    public void unsetControlRow() {
        if(hasControlRow()) {
            this.controlRowIndex = CONTROL_ROW_NOT_SET;
            this.controlRowItem = null;

            notifyDataSetChanged();
        }
    }

    /**
     * The current index of the control row item, which must be set.
     *
     * Use {@link FeedAdapter#hasControlRow()} to determine whether this
     * index is valid.
     *
     * @return The index of the control row item.
     */
    public int getControlRowIndex() {
        return controlRowIndex;
    }

    public ControlRowItem getControlRowItem() {
        return controlRowItem;
    }

    /**
     * Locates the given section and shows the control row there.
     *
     * @param section The section where we want the control row to show.
     * @return True if the row was moved to another section, or if it just
     *         appeared; false, if the section cannot be found in this adapter(!!).
     */
    public boolean updateControlRowForSection(SectionItem section) {
        // origFeedPos is the position in the feed's section URL list, not an adapter position.
        // List.indexOf returns -1 when the URL is absent, which equals CONTROL_ROW_NOT_SET.
        int origFeedPos = getFeed().getSectionUrls().indexOf(section.getUrl());
        if(CONTROL_ROW_NOT_SET == origFeedPos) {
            return false;
        }

        // Maps the section list position to the adapter position of that section; -1 means no such
        // section row.
        int owningSectionPos = getFeed().findSectionPosition(origFeedPos);
        if(CONTROL_ROW_NOT_SET != owningSectionPos) {
            setControlRowIndex(owningSectionPos);
            return true;
        }

        return false;
    }

    /**
     * Indeed show the control row if it's not currently visible.
     */
    public void scrollToControlRow() {
        // Does nothing unless the adapter runs under an EntryListActivity that has a master
        // fragment.
        EntryListActivity activity = getEntryListActivity();
        if(null != activity) {
            EntryListFragment master = activity.getMasterFragment();
            if(null != master) {
                master.getListView().smoothScrollToPosition(getControlRowIndex());
            }
        }
    }

    /**
     * Called after a callback has reported that the control row's section moved. The control row
     * is then re-placed at the section's new position, or removed if it cannot be found.
     */
    protected void handleControlRowSectionMoved() {
        // We may have found the section in another position now, which
        // always prompts a movement.
        if(updateControlRowForSection(getControlRowItem())) {
            // So the control row may be scrolled out of view on the master.
            scrollToControlRow();
        } else {
            // Either the section was deleted or we could not find it for
            // some reason.
            unsetControlRow();
        }

        // Tell everybody that cell positions changed.
        notifyDataSetChanged();
        // In two-pane mode the detail pager mirrors this list, so its adapter must also be told
        // that positions changed.
        notifyDependentViews();
    }

    /**
     * Returns null unless running under an EntryListActivity in two-pane mode with a detail
     * fragment.
     */
    protected ActivatableViewPager getViewPager() {
        EntryListActivity activity = getEntryListActivity();
        if(null != activity && activity.hasTwoPanes()) {
            EntrySlidePageFragment detailFragment = activity.getDetailFragment();
            if(null != detailFragment) {
                return detailFragment.getViewPager();
            }
        }
        return null;
    }

    protected void notifyDependentViews() {
        ActivatableViewPager viewPager = getViewPager();
        if(null != viewPager) {
            PagerAdapter vpAdapter = viewPager.getAdapter();
            if(null != vpAdapter) {
                vpAdapter.notifyDataSetChanged();
            }
        }
    }

    //// BaseAdapter

    @Override
    public final int getCount() {
        return getFeed().getCount();
    }

    @Override
    public ItemWithUniqueId getItem(int position) {
        // The control row check comes first, so the section at that index is hidden behind the
        // control row item.
        if(position == getControlRowIndex()) {
            return getControlRowItem();
        }

        Map<String, Object> item = getFeed().getItem(position);
        // Rows without an entry are built as new SectionItem objects from label and URL on every
        // call. Identity of section items is therefore not stable across calls, but the control
        // row item is the same object each time.
        Entry entry = (Entry)item.get(Feed.KEY_ITEM_ENTRY);
        if(null != entry) {
            return entry;
        }

        // Safe to cast here (see constants).
        return new SectionItem((String)item.get(Feed.KEY_ITEM_LABEL),
            (String)item.get(Feed.KEY_ITEM_URL));
    }

    /**
     * Return an ID for an item that is unique within this list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return An ID that is unique within this list.
     */
    @Override
    public long getItemId(int position) {
        // hasStableIds returns true, so these IDs must not change when a row moves to a new
        // position.
        return getItem(position).getUniqueItemId();
    }

    /**
     * Order matters. The control row and section checks come before the entry checks, and an entry
     * that has both gallery kinds is shown as PICTURE_GALLERY. A null result means the item is
     * neither an entry, a section nor the control row.
     */
    protected FeedAdapterCellType getCellType(int position) {
        ItemWithUniqueId item = getItem(position);
        if(item.isControlRow()) {
            return FeedAdapterCellType.CONTROL_ROW;
        }
        if(item.isSection()) {
            return FeedAdapterCellType.SECTION;
        }
        if(item.isEntry() && ((Entry)item).hasImageInlineGalleryFeed()) {
            return FeedAdapterCellType.PICTURE_GALLERY;
        }
        if(item.isEntry() && ((Entry)item).hasInlineGalleryFeed()) {
            return FeedAdapterCellType.GALLERY;
        }
        if(item.isEntry()) {
            if(isEntryWithThumbnail((Entry) item)) {
                return FeedAdapterCellType.ENTRY_WITH_THUMBNAIL;
            } else {
                return FeedAdapterCellType.PLAIN_ENTRY;
            }
        }

        // Unexpected type (internal error).
        return null;
    }

    protected boolean isEntryWithThumbnail(Entry entry) {
        // An entry has a thumbnail exactly when the resolver returns a description.
        // getEntryWithThumbnailView relies on this being non-null.
        return null != getIconResolver().imageContentDescription(entry);
    }

    /**
     * Indicates the view type of the given position, for recycling reusable views. Cells in this Adapter
     * must return the right view type in order for <code>convertView</code> reuse to work properly.
     *
     * @param position Adapter position of the cell to return the view type for.
     * @return Cell view type flag for the given position.
     */
    @Override
    public int getItemViewType(int position) {
        // Returning this flag isolates the control row view.
        if(FeedAdapter.this.hasControlRow()) {
            // While a control row exists, every position takes its type from this same call
            // instead of from its cell type, which isolates the unrecyclable control row view.
            return Fix.ignoreItemViewTypeIfControlRowExists();
        }

        FeedAdapterCellType cellType = getCellType(position);
        // Fail here, or fail in getView - may as well do it as soon as we can.
        if(null == cellType) {
            if(Utils.isDebug()) {
                throw new IllegalStateException("Could not determine cell type");
            }
            // In release builds this returns -1, which equals Adapter.IGNORE_ITEM_VIEW_TYPE, so
            // the row is not recycled. getView then logs and returns null for it.
            return AdapterView.INVALID_POSITION;
        }
        return cellType.code;
    }

    /**
     * If this adapter ever returns more than one type of view, this method must return a value with a higher
     * value.<br>
     *
     * @return The number of available view types.
     */
    @Override
    public int getViewTypeCount() {
        // Matches the dense codes 0..values().length-1 enforced in FeedAdapterCellType.
        return FeedAdapterCellType.values().length;
    }

    /**
     * Marks this cell view as standard or urgent depending on the
     * article's urgency.
     *
     * @param entryView A cell view.
     * @param entry Its entry model.
     */
    protected void handleUrgency(View entryView, Entry entry) {
        if(entryView instanceof CheckableRelativeLayoutWithUrgency) {
            CheckableRelativeLayoutWithUrgency cell = (CheckableRelativeLayoutWithUrgency)entryView;

            if(entry.isBreakingNews()) {
                cell.beUrgent();
            } else {
                cell.beStandard();
            }
        }
    }

    ////
    //////// Cell view type: Plain Entry ////////
    ////

    /**
     * Instantiates a view to be used in an Entry List Adapter.
     *
     * @param entry The Entry from which to build the view.
     * @param addTopLine Should we add a top line? Inherent to all cell types. Not used: sections
     *                   cover this line.
     * @param addBottomLine Should we add a bottom line? Inherent to all cell types. Useful for
     *                      the last cell in the list.
     *
     * @param convertView The view to convert, if any, or null to inflate a new view.
     * @param parent The parent view.
     * @return The new view.
     */
    public View getPlainEntryView(
        Entry entry,
        boolean addTopLine,
        boolean addBottomLine,
        View convertView,
        ViewGroup parent)
    {
        // Careful with this because it inflates a bit too often at times.
        if(null == convertView) {
            convertView = getInflater().inflate(R.layout.item_entry, parent, false);
            // The holder is created only on inflate; recycled views reuse it. So all per-entry
            // state must be rewritten in fillViewsFrom and below.
            convertView.setTag(new PlainEntryViewHolder(convertView));
        }

        PlainEntryViewHolder holder = (PlainEntryViewHolder)convertView.getTag();
        holder.fillViewsFrom(entry);
        holder.handleLineViews(addTopLine, addBottomLine, cellLineColor, transparentColor);

        // Note: this is orthogonal to the view's progress: a view can be urgent and loading
        // at the same time. Checkable views can be neither loading nor urgent.
        handleUrgency(convertView, entry);

        return convertView;
    }

    ////
    //////// Cell view type: Entry with Thumbnail ////////
    ////

    public View getEntryWithThumbnailView(
        Entry entry,
        boolean addTopLine,
        boolean addBottomLine,
        View convertView,
        ViewGroup parent)
    {
        // Careful with this because it inflates a bit too often at times.
        if(null == convertView) {
            convertView = getInflater().inflate(R.layout.item_entry, parent, false);
            // Same layout as plain entries; the holder type alone differs. It keeps the
            // thumbnail's layout and attaches the icon cache.
            convertView.setTag(new EntryWithThumbnailViewHolder(convertView, getIconCache()));
        }

        EntryWithThumbnailViewHolder holder = (EntryWithThumbnailViewHolder)convertView.getTag();
        holder.fillViewsFrom(entry);
        holder.handleLineViews(addTopLine, addBottomLine, cellLineColor, transparentColor);

        // Note: this is orthogonal to the view's progress: a view can be urgent and loading
        // at the same time. Checkable views can be neither loading nor urgent.
        handleUrgency(convertView, entry);

        JSONMediaGroupContentDescription icon = getIconResolver().imageContentDescription(entry);
        // Changing the URL may toggle observation in the ImageViewObservingCache.
        Image image = new Image(
            /* observed url */ icon.getUrlString(),
            /* aspect ratio is not needed here */ icon,
            /* cache key: identifies views */ entry.getUrlString());
        holder.thumbnailView.setImage(image);

        return convertView;
    }

    ////
    //////// Cell view type: Entry with Inline Gallery Feed ////////
    ////

    /**
     * Instantiates a view to be used in an Entry List Adapter.
     * Always end cycle by getting a reference to the view's
     * view adapter.
     *
     * @param feed The Feed from which to build the view. Note
     *             that the parent Feed item takes precedence over,
     *             say, the Entry having an Inline Gallery, so this
     *             method makes no assumption in this regard.
     *
     * @param addTopLine Should we add a top line? Inherent to all cell types. Not used: sections
     *                   cover this line.
     * @param addBottomLine Should we add a bottom line? Inherent to all cell types. Useful for
     *                      the last cell in the list.
     *
     * @param convertView The view to convert, if any, or null to inflate a new view.
     * @param parent The parent view.
     * @return The new view.
     */
    public View getInlineGalleryView(
        Feed feed,
        boolean addTopLine,
        boolean addBottomLine,

        View convertView,
        ViewGroup parent)
    {
        // Careful with this because it inflates a bit too often at times.
        if(null == convertView) {
            convertView = getInflater().inflate(R.layout.item_gallery, parent, false);
            convertView.setTag(new InlineGalleryViewHolder(convertView));
        }

        // Each bind creates a new slide adapter and resets the progress bar, indicator and touch
        // listener, because a recycled holder may still point at another feed.
        InlineGalleryViewHolder holder = (InlineGalleryViewHolder)convertView.getTag();
        holder.handleLineViews(addTopLine, addBottomLine, cellLineColor, transparentColor);

        // Decide what to show, if any progress view at all.
        if(feed.hasContent()) {
            // Never show progress view when the gallery has content.
            holder.progressBar.setVisibility(View.GONE);

            // Obligatory, but at the moment not very useful.
            holder.progressBar.setObservable(null);
        } else {
            // Progress is observed only while the gallery is empty. The aspects are cleared first
            // so a recycled bar does not accumulate them, and either page-load notification hides
            // it.
            holder.progressBar.setVisibility(View.VISIBLE);

            // Activate property observing on empty galleries.
            holder.progressBar.setObservable(feed);
            holder.progressBar.resetAspects();
            holder.progressBar.addGoneAspect(Feed.NOTIFICATION_FIRST_PAGE_DID_LOAD);
            holder.progressBar.addGoneAspect(Feed.NOTIFICATION_NEXT_PAGE_DID_LOAD);
        }

        InlineFeedSlideAdapter feedAdapter = new InlineFeedSlideAdapter(getGalleryCache());
        feedAdapter.setFeed(feed);
        holder.viewPager.setAdapter(feedAdapter);
        holder.viewPager.setPageMargin((int)Utils.dipToPx(4));

        // Prepare the page indicator. Note that this can be null.
        if(null != holder.pageIndicator) {
            // Always reset this to have a safe initial state.
            holder.pageIndicator.unsetCurrentPage();
            // Reset to no pages before the new observer counts the pages of this adapter's feed.
            holder.pageIndicator.setNumberOfPages(0);

            PageIndicatorDataSetObserver pageIndicatorObserver =
                new PageIndicatorDataSetObserver(holder.pageIndicator);

            // Force its reset, which now will use the correct feed.
            pageIndicatorObserver.setViewPager(holder.viewPager);
        }

        attachSingleTapDetector(holder.viewPager, feedAdapter);

        // Ensure this is already loading.
        feed.ensureLoading();

        return convertView;
    }

    public void attachSingleTapDetector(ViewPager viewPager, InlineFeedSlideAdapter adapter) {
        // Taps are handled only under an EntryListActivity. setOnTouchListener replaces any
        // listener from an earlier bind.
        EntryListActivity activity = getEntryListActivity();

        if(null != activity) {
            // We respond if this is running under an entry list activity, whether
            // this is a phone or not.
            PluggableSingleTapDetector tapDetector = new PluggableSingleTapDetector(
                activity, () -> {
                    activity.performContextClick(viewPager);

                    // The tapped entry is the page currently shown, read at tap time rather than
                    // at bind time.
                    Entry selectedEntry = adapter.getEntry(viewPager.getCurrentItem());

                    log.debug("Tapped on #entry: {}", selectedEntry);

                    getCallbacks().onEntrySelected(selectedEntry);
                });

            viewPager.setOnTouchListener(tapDetector);
        }
    }

    ////
    //////// Cell view type: Section or Feed Section ////////
    ////

    /**
     * Instantiates a section view, or a feed section view when this
     * adapter is sectioned by feeds.
     *
     * @param item The section item.
     * @param addTopLine Should we add a top line?
     * @param convertView The view to convert, if any, or null to inflate a new view.
     * @param parent The parent view.
     * @return The new view.
     */
    public View getSectionView(
        ItemWithUniqueId item,
        boolean addTopLine,
        View convertView,
        ViewGroup parent)
    {
        if(null == convertView) {
            // The layout is chosen only on inflate. This is sound because feedSectionedByFeeds is
            // fixed for the adapter's lifetime.
            int layout = isFeedSectionedByFeeds() ? R.layout.item_feed_section : R.layout.item_section;
            convertView = getInflater().inflate(layout, parent, false);
            convertView.setTag(new SectionViewHolder(convertView));
        }

        SectionViewHolder holder = (SectionViewHolder)convertView.getTag();
        holder.textView.setText(item.getSectionLabel());
        // Sections always draw a bottom line.
        holder.handleLineViews(addTopLine, true, cellLineColor, transparentColor);

        return convertView;
    }

    //// Control row view and listeners

    protected View.OnClickListener buttonUpClickedListener = (view) -> {
        EntryListActivity activity = getEntryListActivity();
        if(null != activity) {
            activity.performContextClick(view);
        }
        // The callback returns true only when it moved the section. Only then are the control row
        // and dependent views updated.
        if(getCallbacks().onSectionMoveUp(getControlRowItem(), getControlRowIndex())) {
            handleControlRowSectionMoved();
        }
    };

    protected View.OnClickListener buttonDownClickedListener = (view) -> {
        EntryListActivity activity = getEntryListActivity();
        if(null != activity) {
            activity.performContextClick(view);
        }
        if(getCallbacks().onSectionMoveDown(getControlRowItem(), getControlRowIndex())) {
            handleControlRowSectionMoved();
        }
    };

    protected View.OnClickListener buttonTopClickedListener = (view) -> {
        EntryListActivity activity = getEntryListActivity();
        if(null != activity) {
            activity.performContextClick(view);
        }
        if(getCallbacks().onSectionMoveTop(getControlRowItem(), getControlRowIndex())) {
            handleControlRowSectionMoved();
        }
    };

    public View.OnClickListener getButtonUpClickedListener() {
        return buttonUpClickedListener;
    }

    public View.OnClickListener getButtonDownClickedListener() {
        return buttonDownClickedListener;
    }

    public View.OnClickListener getButtonTopClickedListener() {
        return buttonTopClickedListener;
    }

    /**
     * Shows the control row, the "move hint" at the top, a section title,
     * and up/down arrows to help the user change the position of the section
     * to which the control row refers.<br>
     *
     * This is not recyclable though: create the view in its right place (it's
     * only one item anyway).
     *
     * @param item The control row item.
     * @param addTopLine Should we add a top line? Inherent to all cell types. Not used: sections
     *                   cover this line.
     * @param parent The parent view.
     * @return The new view.
     */
    public View getControlRowView(
        ItemWithUniqueId item,
        boolean addTopLine,

        ViewGroup parent)
    {
        // Identity comparison: only the object returned by getItem for the control row index
        // passes.
        if(item != getControlRowItem()) {
            throw new IllegalStateException("Control row item expected");
        }

        int animationDuration = parent.getContext().getResources().
            getInteger(R.integer.controlrow_animation_duration_ms);

        // Always inflates a new view, so the fade-in animations replay on every bind.
        View convertView = getInflater().inflate(R.layout.item_control_row, parent, false);

        // Section title.
        TextView titleView = convertView.findViewById(R.id.itemSectionTitle);
        titleView.setText(item.getSectionLabel());

        // Top line, decorative (just like section lines)
        View view = convertView.findViewById(R.id.itemTopLine);
        view.setBackgroundColor(addTopLine ? accentColor : transparentColor);

        // Buttons: down. The control row fades in.
        ImageButton button = convertView.findViewById(R.id.itemButtonDown);
        button.setOnClickListener(getButtonDownClickedListener());
        button.setActivated(true);
        button.setClickable(true);
        ObjectAnimator animator = ObjectAnimator.ofFloat(button, ANIMATOR_ALPHA, 0f, 1f);
        animator.setDuration(animationDuration).start();

        // Buttons: up.
        button = convertView.findViewById(R.id.itemButtonUp);
        button.setOnClickListener(getButtonUpClickedListener());
        button.setActivated(true);
        button.setClickable(true);
        animator = ObjectAnimator.ofFloat(button, ANIMATOR_ALPHA, 0f, 1f);
        animator.setDuration(animationDuration).start();

        // Buttons: top.
        button = convertView.findViewById(R.id.itemButtonTop);
        button.setOnClickListener(getButtonTopClickedListener());
        button.setActivated(true);
        button.setClickable(true);
        animator = ObjectAnimator.ofFloat(button, ANIMATOR_ALPHA, 0f, 1f);
        animator.setDuration(animationDuration).start();

        // Move hint.
        TextView label = convertView.findViewById(R.id.moveHintLabel);
        animator = ObjectAnimator.ofFloat(label, ANIMATOR_ALPHA, 0f, 1f);
        animator.setDuration(animationDuration).start();

        // Adopt the reference as a tag, so next time we find it.
        convertView.setTag(getControlRowItem());

        return convertView;
    }

    //// Unified method for getViews

    /**
     * Returns the cell view for the given position, built by its cell type.
     *
     * @param position The adapter position where to construct the cell view.
     * @param convertView The view to be converted into the cell view being constructed.
     * @param parent The parent view of the cell view being constructed.
     * @return The new cell view, or null if the cell type cannot be determined.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemWithUniqueId item = getItem(position);
        boolean isFirst = 0 == position;
        // For an empty feed no position is requested. isFirst suppresses the top line and isLast
        // adds the bottom line.
        boolean isLast = position == getCount()-1;

        FeedAdapterCellType cellType = getCellType(position);

        if(null == cellType) {
            log.error("Cannot return a cell view. #internal #error.");
            return null;
        }

        // Call now, polymorphically gather data from this adapter.
        return cellType.getView(this, item, isFirst, isLast, convertView, parent);
    }

    /**
     * Entry and section cell IDs are both unique on the same adapter,
     * so we return <code>true</code> here.
     *
     * @return True: IDs are stable.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /// View holders
    ////
    //////// Base ViewHolder functions ////////
    ////

    /**
     * Holds the top and bottom line views shared by all cell types.
     */
    static class ItemViewHolder {
        protected View topLine;
        protected View bottomLine;

        ItemViewHolder(View view) {
            topLine = view.findViewById(R.id.itemTopLine);
            bottomLine = view.findViewById(R.id.itemBottomLine);
        }

        void handleLineViews(
            boolean addTopLine,
            boolean addBottomLine,
            int cellLineColor,
            int transparentColor)
        {
            // Either line view may be absent from a layout; a missing line is skipped.
            if(null != topLine) {
                // Paint or make transparent the view.
                topLine.setBackgroundColor(addTopLine ? cellLineColor : transparentColor);
            }
            if(null != bottomLine) {
                // Paint or make transparent the view.
                bottomLine.setBackgroundColor(addBottomLine ? cellLineColor : transparentColor);
            }
        }
    }

    ////
    //////// Type: Plain Entry ////////
    ////

    static class PlainEntryViewHolder extends ItemViewHolder {
        EmphasisTextView titleView;
        TextView categoryView;
        RelativeDateTextView updatedView;
        ImageViewObservingCache thumbnailView;

        PlainEntryViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.itemEntryTitle);
            categoryView = view.findViewById(R.id.itemEntryCategory);
            updatedView = view.findViewById(R.id.itemEntryUpdated);
            thumbnailView = view.findViewById(R.id.itemEntryThumbnail);

            // This is a virtual call from the constructor; EntryWithThumbnailViewHolder overrides
            // it to leave the layout untouched. The override must not use fields of the subclass,
            // since they are not yet set when it runs.
            setIconViewLayoutToWrapContent();
        }

        /**
         * Sets the thumbnail view's layout to wrap its content.
         */
        void setIconViewLayoutToWrapContent() {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            thumbnailView.setLayoutParams(lp);
        }

        /**
         * Fill the complete view state from the given model.
         * The kicker is hidden when it's exactly equal to the
         * section name these cells are inside.
         *
         * @param entry The entry.
         */
        void fillViewsFrom(Entry entry) {
            titleView.setEmphasizedText(entry.getTitle());
            updatedView.setDate(entry.getUpdated());

            String kicker = entry.getRubricIfAbsentKicker();
            String sectionName = entry.getSectionLabel();
            // The kicker is hidden when it equals the entry's section label. Its text is still
            // set, so a recycled view never shows stale text when it becomes visible again.
            if(Helpers.equals(kicker, sectionName)) {
                categoryView.setVisibility(View.GONE);
            } else {
                categoryView.setVisibility(View.VISIBLE);
            }
            categoryView.setText(kicker);
        }
    }

    ////
    //////// Type: Entry with Thumbnail ////////
    ////

    static class EntryWithThumbnailViewHolder extends PlainEntryViewHolder {
        EntryWithThumbnailViewHolder(View view, ImageCache cache) {
            super(view);
            this.thumbnailView.setCache(cache);
        }

        @Override
        void setIconViewLayoutToWrapContent() {
            // Don't change native image layout.
        }
    }


    ////
    //////// Type: Entry with Inline Gallery Feed ////////
    ////

    /**
     * This nested class ensures the state of the cell underlying
     * view to render is consistent with the corresponding cell type.
     */
    static class InlineGalleryViewHolder extends ItemViewHolder {
        ViewPager viewPager;
        ObservingProgressBar progressBar;
        PageIndicatorView pageIndicator;

        InlineGalleryViewHolder(View view) {
            super(view);

            viewPager = view.findViewById(R.id.itemGalleryPager);
            progressBar = view.findViewById(R.id.itemGallerySpinner);
            pageIndicator = view.findViewById(R.id.itemPageIndicator);
        }
    }

    ////
    //////// Type: Section or Feed Section ////////
    ////

    /**
     * This nested class ensures the state of the cell underlying
     * view to render is consistent with the corresponding cell type.
     */
    static class SectionViewHolder extends ItemViewHolder {
        TextView textView;

        SectionViewHolder(View view) {
            super(view);
            // Text view -- see layout file: this changes for feeds.
            textView = view.findViewById(R.id.itemSectionTitle);
        }
    }
}
