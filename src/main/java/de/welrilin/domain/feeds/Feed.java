/*
 * Models a feed as an ordered list of pages: the first page comes from the feed URL, and later
 * pages are appended by following each page's next link. Entries from all pages are merged, sorted
 * by the first page's sort keys, grouped into sections and cached until invalidate clears the
 * cache. The sections are mapped onto a flat list of positions that includes header rows.
 * Server-sent events are applied to the page owning the event's channel, and a reset event reloads
 * the first page. The feed observes each of its pages, and every change invalidates the cache
 * before observers are notified. The page list is guarded by synchronized(this).
 */
package de.welrilin.domain.feeds;

import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.json.JSONEntryComparator;
import de.welrilin.domain.json.JSONEventDescription;
import de.welrilin.domain.json.JSONFeedPage;
import de.welrilin.domain.json.JSONSearchTemplateDescription;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.domain.loadable.Loadable;
import de.welrilin.domain.loadable.LoadableStore;
import de.welrilin.domain.loadable.SectionGroupKey;
import de.welrilin.domain.sse.Event;
import de.welrilin.domain.sse.EventType;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.domain.utils.Helpers;
import de.welrilin.domain.utils.ObservableWithWeakReferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes every FeedPage it holds and is itself observable, reporting page loads and entry
 * changes under the NOTIFICATION_* keys. Equality is based on the URL string and the search flag.
 */
public class Feed extends ObservableWithWeakReferences implements Observer, Loadable {
    protected static final Logger Logger = LoggerFactory.getLogger(Feed.class);

    public static final String KEY_FEED_URLSTRING = Feed.class.getPackage().getName() + ".KeyFeedUrlString";

    public static final String KEY_SEARCHBASEFEED_URLSTRING = Feed.class.getPackage().getName() + ".KeyBaseSearchFeedUrlString";

    /**
     * The notification keys below are passed as the argument of notifyObservers, so observers can
     * tell a first-page load from a next-page load or a content change.
     */
    public static final String NOTIFICATION_FIRST_PAGE_DID_LOAD = Feed.class.getPackage().getName() + "NotificationFirstPageDidLoad";

    public static final String NOTIFICATION_NEXT_PAGE_DID_LOAD = Feed.class.getPackage().getName() + "NotificationNextPageDidLoad";

    public static final String NOTIFICATION_ENTRIES_CHANGED = Feed.class.getPackage().getName() + "NotificationEntriesChanged";

    /** Keys of the maps returned by getItem */
    public static final String KEY_ITEM_LABEL = Feed.class.getPackage().getName() + ".KeyLabel";
    public static final String KEY_ITEM_URL = Feed.class.getPackage().getName() + ".KeyUrl";
    public static final String KEY_ITEM_ENTRY = Feed.class.getPackage().getName() + ".KeyEntry";

	/**
	 * Shared cache of feeds; fromStore looks up or creates a feed through it by URL string.
	 */
	public static final LoadableStore<Feed> Store = new LoadableStore<>();

    /**
     * sectionOrderAsOfFeed is overwritten on every section rebuild, while sectionOrderAsOfUser is
     * only set through setSectionOrderAsOfUser, for example by moveSection. Null means an empty
     * order for both.
     */
    protected List<URL> sectionOrderAsOfFeed;
    protected List<URL> sectionOrderAsOfUser;
    /**
     * Holds at least one page from construction on, and index 0 is the first page; the list is
     * read and modified under synchronized(this).
     */
    private final List<FeedPage> feedPages = new ArrayList<>();
    /**
     * Null means the sections must be rebuilt on the next access; invalidate resets it to null.
     */
    private final AtomicReference<List<List<Entry>>> cachedEntriesGroupedReference = new AtomicReference<>();

    public static Feed fromStore(String urlString) {
        return Store.getOrCreateLoadable(urlString, Feed.class);
    }

    /**
     * Creates the first page at once, so firstFeedPage never meets an empty list.
     */
    public Feed(String urlString) {
        addFeedPage(new FeedPage(urlString, this));
        Logger.debug("Created feed {}.", this);
    }

	/**
	 * Flattens the cached sections, so the result follows the sorted section order rather than
	 * page order.
	 */
	public List<Entry> getEntries() {
        synchronized (this) {
            List<Entry> entries = new ArrayList<>();
            for ( List<Entry> sectionEntries :  getEntriesSectioned() ) {
                entries.addAll(sectionEntries);
            }
            return entries;
        }
	}

    /**
     * Concatenates entries in raw page order, unsorted and ungrouped.
     */
    protected List<Entry> getAllEntriesFromFeedPages() {
        List<Entry> entries = new ArrayList<>();
        synchronized (this) {
            for ( FeedPage feedPage : feedPages ) {
                entries.addAll(feedPage.getEntries());
            }
        }
        return entries;
    }

	/**
	 * Both orders are read once here, so the returned comparator does not see later changes to
	 * them.
	 */
	public Comparator<? super List<Entry>> getSectionOrderComparator() {
        final List<URL> orderAsOfUser = getSectionOrderAsOfUser();
	    final List<URL> orderAsOfFeed = getSectionOrderAsOfFeed();

		return new Comparator<List<Entry>>() {
            @Override
            public int compare(List<Entry> section1, List<Entry> section2) {
                // Sections always hold at least one entry because grouping only creates a list
                // when it adds an entry to it. A section is identified by the URL of its first
                // entry's navigation feed.
                Entry entry1 = section1.get(0);
                Entry entry2 = section2.get(0);
                URL feedURL1 = entry1.getNavigationFeed().getUrl();
                URL feedURL2 = entry2.getNavigationFeed().getUrl();

                return sortSignum(feedURL1, feedURL2);
            }

            // Looks up the position in the user order first, then in the feed order, and places
            // unknown URLs last. For example, with user order [B, A] and feed order [A, B, C], B
            // gets 0, A gets 1 and C gets 2. Two unknown URLs compare equal, so a stable sort
            // leaves them as they were. Both positions are non-negative, so the subtraction cannot
            // overflow.
            protected int sortSignum(URL url1, URL url2) {
                int position1 = orderAsOfUser.indexOf(url1);
                if (-1 == position1) {
                    position1 = orderAsOfFeed.indexOf(url1);
                }
                if (-1 == position1) {
                    position1 = Integer.MAX_VALUE;
                }
                int position2 = orderAsOfUser.indexOf(url2);
                if (-1 == position2) {
                    position2 = orderAsOfFeed.indexOf(url2);
                }
                if (-1 == position2) {
                    position2 = Integer.MAX_VALUE;
                }
                int diff = position1 - position2;
                int sortSignum;
                if (diff >0) {
                    sortSignum = 1;
                } else if (diff == 0) {
                    sortSignum = 0;
                } else {
                    sortSignum = -1;
                }
                return sortSignum;
            }
        };
    }

    /**
     * Copies the sortBy list before reversing it, so the list held by the first page's JSON stays
     * unchanged. Comparison is done on each entry's JSON form.
     */
    public Comparator<? super Entry> getSortByComparator() {
        List<Object> reverseSorts = new ArrayList<>();
        reverseSorts.addAll(getSortBy());
        Collections.reverse(reverseSorts);
        final JSONEntryComparator comparator = new JSONEntryComparator(reverseSorts);
        return (entry1, entry2) -> comparator.compare(entry1.getJsonEntry(), entry2.getJsonEntry());
    }

    /**
     * Returns the cached sections when present; otherwise getEntriesSectioned0 computes them
     * through AtomicHelper, and the result is reused until invalidate.
     */
    public List<List<Entry>> getEntriesSectioned() {
        return AtomicHelper.atomicGetOrCompute(this, cachedEntriesGroupedReference, this::getEntriesSectioned0);
    }
    protected List<List<Entry>> getEntriesSectioned0() {
        FeedPage firstFeedPage = firstFeedPage();

        // The result depends on the first page alone: if that page has no content, there are no
        // sections, even when later pages have content.
        if (!firstFeedPage.hasContent()) {
            return Collections.emptyList();
        }

        List<Entry> all  = getAllEntriesFromFeedPages();
        // Sorting before grouping makes each section keep the sort order, and sections appear in
        // the order of their first, lowest-sorting entry.
        Collections.sort(all, getSortByComparator());

        Map<SectionGroupKey, List<Entry>> entryListBySectionTags = new HashMap<>();
        List<List<Entry>> entriesGrouped = new ArrayList<>();
        List<?> groupByScheme = getGroupBy();

        // build grouping of entries in section
        // preserves the order of entries, but may not preserve
        // the feed order as delivered by the server
        for ( Entry entry :  all ) {
            // Example: sorted entries e1 (key k1), e2 (k2), e3 (k1) give the sections [[e1, e3],
            // [e2]].
            SectionGroupKey sectionGroupKey = entry.getSectionGroupKey( groupByScheme);
            List<Entry> entriesGroupedBy = entryListBySectionTags.get(sectionGroupKey);
            if ( null == entriesGroupedBy) {
                entriesGroupedBy = new ArrayList<>();
                entriesGrouped.add(entriesGroupedBy);
                entryListBySectionTags.put(sectionGroupKey, entriesGroupedBy);
            }
            entriesGroupedBy.add(entry);
        }

        // set order of subcategories as suggested by feed
        setSectionOrderAsOfFeed(getSectionUrlsOf(entriesGrouped));

        // Without a user order, sections keep their first-seen order; with one, the comparator
        // reorders them.
        if (!getSectionOrderAsOfUser().isEmpty()) {
            Collections.sort(entriesGrouped, getSectionOrderComparator());
        }

        return entriesGrouped;
    }

    /**
     * A single section is shown without a header. With several sections, each adds one header row:
     * section sizes 2 and 3 give 3 + 4 = 7. No sections give 0.
     */
    public int getCount() {
        List<List<Entry>> sections = getEntriesSectioned();

        int sectionCount = sections.size();

        if (1 == sectionCount) {
            // no sections
            List<Entry> section = sections.get(0);
            return section.size();
        }

        int count = 0;
        for (List<Entry> section : sections) {
            count+= 1 + section.size();
        }
        return count;
    }

    /**
     * Maps a flat list position to either a header map (label and URL) or an entry map, using the
     * same layout as getCount.
     */
    public Map<String, Object> getItem(int position) {
        List<List<Entry>> sections = getEntriesSectioned();

        if (1 == sections.size()) {
            // no sections
            return Collections.singletonMap(KEY_ITEM_ENTRY, sections.get(0).get(position));
        }

        int section;
        // Skips whole sections, each worth one header plus its entries. With sizes [2, 3],
        // position 4 passes section 0 (4 > 2) and becomes 1 in section 1, which is its first
        // entry. Position 3 becomes 0 in section 1, which is its header.
        for ( section = 0; position > sections.get(section).size(); section++) {
            position-= 1 + sections.get(section).size();
        }

        // Position 0 inside a section is its header row, and entries follow from 1, hence the
        // position - 1 below.
        if (position == 0) {
            List<Entry> entries = sections.get(section);
            String entriesUrlString = entries.get(0).getNavigationFeed().getUrlString();
            String sectionLabel = getSectionLabel(section);
            Map<String, Object> dict = new HashMap<>(2);
            dict.put(KEY_ITEM_LABEL, sectionLabel);
            dict.put(KEY_ITEM_URL, entriesUrlString);
            return dict;
        }
        List<Entry> entries = sections.get(section);
        Entry entry = entries.get(position -1);
        return Collections.singletonMap( KEY_ITEM_ENTRY, entry);
    }

    public int getSectionCount() {
        return getEntriesSectioned().size();
    }

    /**
     * Provide the section title (label).
     */
    public String getSectionLabel(int section) {
        List<List<Entry>> entriesGrouped = getEntriesSectioned();

        List<Entry> entriesForSectionIndex = entriesGrouped.get(section);
        Entry firstEntryForSectionIndex = entriesForSectionIndex.get(0);

        List<?> scheme = getGroupBy();
        String sectionLabel;
        if (!scheme.isEmpty()) {
            sectionLabel = firstEntryForSectionIndex.getLabelForScheme(scheme.get(0));
        } else {
            sectionLabel = getTitle();
        }
        return sectionLabel;
    }

    /**
     * extract the navigation feed URL of each section
     */
    public List<URL> getSectionUrlsOf(Collection<List<Entry>> sections ) {
        List<URL> sectionUrls = new ArrayList<> (sections.size());
        for ( List<Entry> section :  sections ) {
             URL sectionUrl = section.get(0).getNavigationFeed().getUrl();
            sectionUrls.add(sectionUrl);
        }
        return sectionUrls;
    }

    public List<URL> getSectionUrls() {
        return getSectionUrlsOf(getEntriesSectioned());
    }

    /**
     * Never returns null.
     */
    public List<URL> getSectionOrderAsOfUser() {
        return this.sectionOrderAsOfUser == null ? Collections.emptyList() : this.sectionOrderAsOfUser;
    }
	/**
	 * Invalidates so the next section access re-sorts with the new order; observers are marked
	 * changed but not notified here.
	 */
	public void setSectionOrderAsOfUser(List<URL> sectionOrderAsOfUser) {
		this.sectionOrderAsOfUser = sectionOrderAsOfUser;
        invalidate();
	}

    public List<URL> getSectionOrderAsOfFeed() {
        return this.sectionOrderAsOfFeed == null ? Collections.emptyList() : this.sectionOrderAsOfFeed;
    }
	/**
	 * Called during every section rebuild with the order just computed; it does not invalidate.
	 */
	public void setSectionOrderAsOfFeed(List<URL> sectionOrderAsOfFeed) {
		this.sectionOrderAsOfFeed = sectionOrderAsOfFeed;
	}

    /**
     * Moves a section and stores the whole resulting order as the user order. For example,
     * sections [A, B, C] moved from 0 to 2 become [B, C, A]. It returns false when an index is out
     * of range or both indices are equal. remove drops the first URL equal to the source, which
     * matters only if two sections share a URL.
     */
    public boolean moveSection(int sourceIndex, int targetIndex) {
        List<URL> sectionUrlOrder = getSectionUrlsOf(getEntriesSectioned());

        if (sourceIndex < 0 || targetIndex < 0 || sourceIndex >= sectionUrlOrder.size() || targetIndex >= sectionUrlOrder.size() || sourceIndex == targetIndex) {
            return false;
        }
        URL sourceUrl = sectionUrlOrder.get(sourceIndex);
        if (sectionUrlOrder.remove(sourceUrl)) {
            sectionUrlOrder.add(targetIndex, sourceUrl);
            setSectionOrderAsOfUser(sectionUrlOrder);
            return true;
        }
        return false;
    }

    public Date getUpdated() {
        return firstFeedPage().getUpdated();
    }

    @Override
    public String getUrlString() {
        return firstFeedPage().getUrlString();
    }

    public String getTodayFeedUrlString() {
        return firstFeedPage().getTodayFeedUrlString();
    }

    /**
     * Returns null and logs when the first page's URL string does not parse.
     */
    public URL getUrl() {
        try {
            return new URL(getUrlString());
        } catch (MalformedURLException e) {
            Logger.info("#feed has #malformed #url: {}", getUrlString());
            return null;
        }
    }

    /**
     * Unsynchronized. The list never shrinks below one element, and index 0 is only replaced under
     * the lock.
     */
    public FeedPage firstFeedPage() {
        return feedPages.get(0);
    }

    /**
     * Returns null when no page has content yet.
     */
    public FeedPage firstFeedPageWithContent() {
        synchronized (this) {
            for ( FeedPage feedPage : feedPages ) {
                if ( feedPage.hasContent()) {
                    return feedPage;
                }
            }
            return null;
        }
    }

    public FeedPage lastFeedPage() {
        synchronized (this) {
            return feedPages.get(feedPages.size() -1);
        }
    }

	/**
	 * Grouping and sorting come only from the first page's JSON, and later pages follow the same
	 * scheme.
	 */
	public List<?> getGroupBy() {
        return firstFeedPage().getJsonFeed().getGroupBy();
    }

	public List<?> getSortBy() {
        return firstFeedPage().getJsonFeed().getSortBy();
    }

    /**
     * Returns null until some page has content.
     */
    public String getTitle() {
        FeedPage feedPage = firstFeedPageWithContent();
        if ( null == feedPage) {
            return null;
        }
        return feedPage.getTitle();
    }

    /**
     * Collects each entry's inline gallery feed; the set removes duplicates by Feed equality (URL
     * and search flag).
     */
    public Set<Feed> dependentFeeds()  {
        Set<Feed> dependentFeeds = new HashSet<>();
        List<Entry> entries = getEntries();
        for (Entry entry : entries) {
            if (entry.hasInlineGalleryFeed()) {
                Feed galleryFeed = entry.getInlineGalleryFeed();
                dependentFeeds.add(galleryFeed);
            }
        }
        return dependentFeeds;
    }

    /**
     * Reports the loading state of the first page only, not of any next pages.
     */
    @Override
    public boolean isLoading() {
        FeedPage firstFeedPage = firstFeedPage();
        return firstFeedPage.isLoading();
    }

    /**
     * True as soon as any page has content.
     */
    @Override
    public boolean hasContent() {
        return firstFeedPageWithContent() != null;
    }

    /**
     * The new page is still empty, so the sections stay as they are: they are rebuilt when its load
     * is reported on the main thread, not from content a loader thread has just set.
     */
    protected void addFeedPage(FeedPage feedPage) {
        synchronized (this) {
            feedPages.add(feedPage);
            // Registering as observer routes the page's load and change notifications into update.
            feedPage.addObserver(this);
        }
    }

    /**
     * Detaches the old page so its later notifications no longer reach this feed, then invalidates
     * because the first page's entries changed.
     */
    protected void replaceFirstFeedPage(FeedPage feedPage) {
        synchronized (this) {
            FeedPage oldFeedPage = feedPages.get(0);
            oldFeedPage.deleteObserver(this);
            feedPages.set(0, feedPage);
            feedPage.addObserver(this);
            invalidate();
        }
    }

    /**
     * Always removes index 1 until only the first page is left. Each removed page is detached
     * first. Invalidates even when nothing was removed.
     */
    protected void removeAllButFirstFeedPage() {
        synchronized (this) {
            while (feedPages.size() > 1) {
                FeedPage oldFeedPage = feedPages.get(1);
                oldFeedPage.deleteObserver(this);
                feedPages.remove(1);
            }
            invalidate();
        }
    }

    /**
     * Clears the cache and marks the feed changed for the next notifyObservers call.
     */
    public void invalidate() {
        AtomicHelper.atomicSet(this, cachedEntriesGroupedReference, null);
        setChanged();
    }

    /**
     * False while the last page has no JSON or when that JSON gives no next href.
     */
    public boolean hasNextPage() {
        JSONFeedPage feedPage = lastFeedPage().getJsonFeed();
        if ( null == feedPage) {
            return false;
        }

        return (null != feedPage.getNextHref());
    }

    /**
     * Starts loading only when no page has content; otherwise it returns null and leaves loading
     * to ensureLoadingNextPage.
     */
    @Override
    public LoaderTaskInterface ensureLoading() {
        if (!hasContent()) {
            return ensureLoadingNextPage();
        }
        return null;
    }

    /**
     * Performs a reload of the feed while using the pseudo sse technique and
     * reset listener.
     */
    public LoaderTaskInterface refresh() {
        // A pseudo event, so processResetEvent does not store its event id on the new page.
        Event event = new Event(EventType.PSEUDO, null, null);
        event.setCountOfProcessSteps(1);
        return processResetEvent(event);
    }

    /**
     * If the last page is empty, it loads that page. If the last page has content and a next link,
     * it appends a new empty page and recurses, which then loads the new page. Returns null when
     * there is no next link.
     */
    public LoaderTaskInterface ensureLoadingNextPage() {
        FeedPage lastFeedPage = lastFeedPage();
        if ( ! lastFeedPage.hasContent()) {
            return lastFeedPage.ensureLoading();
        }

        URL nextPageUrl = lastFeedPage.getNextPageUrl();
        if (nextPageUrl != null) {
            String nextPageUrlString = nextPageUrl.toExternalForm();
            addFeedPage(new FeedPage(nextPageUrlString, this));
            return ensureLoadingNextPage();
        } else {
            return null;
        }
    }

    /**
     * Only pages still held by this feed produce a notification. A page that was replaced, or a
     * reset page not yet swapped in, is ignored.
     */
    public void notifyPageDidLoad(Object page) {
        if (page == firstFeedPage()) {
		    notifyObservers(NOTIFICATION_FIRST_PAGE_DID_LOAD);
        } else {
            boolean nextPage = false;
            synchronized (this) {
                nextPage = (page instanceof FeedPage && feedPages.contains(page));
            }
            if (nextPage) {
                notifyObservers(NOTIFICATION_NEXT_PAGE_DID_LOAD);
            }
        }
    }

	@Override
	public void update(Observable loadable, Object key) {
        if ("NotificationDidLoad" == key ) {
            invalidate();
		    notifyPageDidLoad(loadable);
	    }
	    if ("NotificationContentChanged" == key) {
            invalidate();
            Logger.debug("#entries changed. #feed: {}", this);
		    notifyObservers(NOTIFICATION_ENTRIES_CHANGED);
        }
	}

    /**
     * Converted to its external form, or null when the first page gives no login URL.
     */
    public String getLoginUrl() {
        URL url = firstFeedPage().getLoginUrl();
        if (null == url) {
            return null;
        }
        return url.toExternalForm();
    }

    public boolean shouldInitiallyShowLogin() {
        return firstFeedPage().shouldShowLogin();
    }

    /**
     * True, if this feed is a search feed.
     * @return true, if this is a search feed, false otherwise.
     */
    protected boolean searchFeed = false;
    public boolean isSearchFeed() {
        return searchFeed;
    }

    public int getHintMinHitCount() {
        return firstFeedPage().getHintMinHitCount();
    }

    public int getHintMaxNextHops() {
        return firstFeedPage().getHintMaxNextHops();
    }

    /**
     * Only search feeds read the page's hint; other feeds use the template default.
     */
    public int getHintMaxEmptyNextHops() {
        if (isSearchFeed()) {
            return firstFeedPage().getHintMaxEmptyNextHops();
        }
        return JSONSearchTemplateDescription.DefaultMaxEmptyNextHops;
    }

    /**
     * Counts empty pages backwards from the last page and stops at the first page with entries.
     * Pages with entry counts [3, 0, 0] give 2.
     */
    public int getNumberOfTrailingEmptyPages() {
        int numberOfTrailingEmptyPages = 0;
        synchronized (this) {
            for (int index = feedPages.size() -1; index >=0; index--) {
                FeedPage feedPage = feedPages.get(index);
                if (feedPage.getEntries().isEmpty()) {
                    numberOfTrailingEmptyPages++;
                } else {
                    break;
                }
            }
        }
        return numberOfTrailingEmptyPages;
    }

    /**
     * A search feed counts as empty once at least
     * {@link #getHintMaxEmptyNextHops()} pages are loaded
     * and none of them has entries.
     * @return true, if the search indicates empty
     */
    public boolean isEmptySearchResult() {
        if (!isSearchFeed()) {
            return false;
        }
        // An unloaded search is not reported as empty.
        if (!hasContent()) {
            return false;
        }
        synchronized (this) {
            // Compares the total number of loaded pages, not only the trailing empty ones, against
            // the hint.
            if (feedPages.size() < getHintMaxEmptyNextHops()) {
                return false;
            }
            for (FeedPage page : feedPages) {
                if (!page.getEntries().isEmpty()) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * A one-way switch: true to false throws, while false to true and setting the same value again
     * are allowed.
     */
    protected void setSearchFeed(boolean isSearchFeed) {
        if (this.searchFeed && !isSearchFeed) {
            // if this is a search feed, then it will never become
            // a non serach feed
            throw new IllegalStateException("Set to be a search eed. This cannot be changed.");
        }
        this.searchFeed = isSearchFeed;
    }

    public boolean hasSearchTemplate() {
        return firstFeedPage().hasSearchTemplate();
    }

    /**
     * Builds the search href from the first page's search template and resolves it against the
     * first page's URL. The resulting feed comes from the shared store and is marked as a search
     * feed.
     */
    public Feed searchFeedForQuery(String query )  {
        String searchFeedHref = firstFeedPage().getHrefForSearchQuery(query);
        URL relativeURL = firstFeedPage().getRelativeURL(searchFeedHref);

        Feed searchFeed = Feed.fromStore(relativeURL.toExternalForm());
        searchFeed.setSearchFeed(true);
        return searchFeed;
    }

    /**
     * Returns at the second distinct audience. A null audience counts as its own value in the set.
     */
    public boolean hasMoreThanOneAudience() {
        Set<String> audiences = new HashSet<>();
        List<Entry> entries = getEntries();
        for (Entry entry : entries) {
            String audience = entry.getAudience();
            audiences.add(audience);
            if (audiences.size() > 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Permits to use a feeds indication of push relevance
     * to create a subscription.
     *
     * @return the tags of the first page's event description as strings,
     * or null if there is none
     */
    public List<String> getUAPushTags() {
        JSONFeedPage jsonFeedPage = firstFeedPage().getJsonFeed();
        if (null == jsonFeedPage) {
            return null;
        }
        JSONEventDescription eventDescription = jsonFeedPage.getUAAPNSEventDescription();
        if (null == eventDescription) {
            return null;
        }
        List<?> tags = eventDescription.getTags();

        // Each tag is converted with toString, whatever type the JSON gave it.
        List<String> chanToSubscribe = new ArrayList<>();
        for ( Object tag :  tags ) {
            chanToSubscribe.add(tag.toString());
        }
        return chanToSubscribe;
    }

    @Override
    public String toString() {
        return super.toString() + " url='" + getUrlString() + "' search=" + isSearchFeed();
    }

    /**
     * Two feeds are equal when both the URL string and the search flag match.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (object instanceof Feed) {
            Feed otherFeed = (Feed) object;
            return Helpers.equals(getUrlString(), otherFeed.getUrlString()) && Helpers.equals(isSearchFeed(), otherFeed.isSearchFeed());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getUrlString().hashCode() * 31;
    }

    /**
     * Returns the id from the first page whose channel matches, or null when no page has that
     * channel; getPushSseLastEventId works the same way.
     */
    public String getPollSseLastEventId(String channel) {
        synchronized (this) {
            for (FeedPage feedPage : feedPages) {
                String feedPageChannel = feedPage.getChannel();
                if (feedPageChannel != null && feedPageChannel.equals(channel)) {
                    return feedPage.getPollSseLastEventId();
                }
            }
            return null;
        }
    }

    public String getPushSseLastEventId(String channel) {
        synchronized (this) {
            for (FeedPage feedPage : feedPages) {
                String feedPageChannel = feedPage.getChannel();
                if (feedPageChannel != null && feedPageChannel.equals(channel)) {
                    return feedPage.getPushSseLastEventId();
                }
            }
            return null;
        }
    }

    /**
     * @return the push SSE url of the first feed page
     */
    public URL getPushSseURL() {
        return firstFeedPage().getPushSseURL();
    }

    public URL getPollSseUrl() {
        return firstFeedPage().getPollSseURL();
    }

    public int getPollSseIntervalSeconds() {
        return firstFeedPage().getPollSseIntervalSeconds();
    }

    /**
     * True if any page, first or later, failed to load.
     */
    @Override
    public boolean hasLoadingFailure() {
        synchronized (this) {
            for (FeedPage feedPage : feedPages) {
                if (feedPage.hasLoadingFailure()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * takes into account the fact that collectione with one section are actually not sectioned
     */
    public int findEntryPosition(Entry entry) {
        // Starting at -1 without sections makes the first entry 0. With sections, starting at 0
        // counts header rows. For sizes [2, 3] this gives header 0, entries 1 and 2, header 3 and
        // entries 4 to 6, matching getItem.
        int position = -1;
        if (1 != getSectionCount()){
            // collection does indeed have sections
            position = 0;
        }
        List<List<Entry>> groupedEntries = getEntriesSectioned();
        for ( List<Entry> row :  groupedEntries ) {
            position += 1; // skip section header
            for ( Entry rowEntry :  row ) {
                if (rowEntry.equals(entry)) {
                    return position;
                }
                position++;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first section containing the entry, or -1.
     */
    public int findSectionIndex(Entry entry) {
        int section = 0;
        List<List<Entry>> groupedEntries = getEntriesSectioned();
        for ( List<Entry> row :  groupedEntries ) {
            for ( Entry rowEntry :  row ) {
                if (rowEntry.equals(entry)) {
                    return section;
                }
            }
            section++;
        }
        return -1;
    }

    /**
     * Searches in section order and returns the first match, or null; findEntryById works the same
     * way.
     */
    public Entry findEntryByUrlString(String urlString) {
        List<List<Entry>> groupedEntries = getEntriesSectioned();
        for ( List<Entry> row :  groupedEntries ) {
            for ( Entry rowEntry :  row ) {
                if (rowEntry.getUrlString().equals(urlString)) {
                    return rowEntry;
                }
            }
        }
        return null;
    }

    public Entry findEntryById(String id) {
        List<List<Entry>> groupedEntries = getEntriesSectioned();
        for ( List<Entry> row :  groupedEntries ) {
            for ( Entry rowEntry :  row ) {
                if (rowEntry.getId().equals(id)) {
                    return rowEntry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the flat position of a section's header, counting one header per section. Sizes [2,
     * 3] give 3 for section 1. Returns -1 when the index is past the last section.
     */
    public int findSectionPosition(int section) {
        int sectionCounter = 0;
        int position = 0;
        List<List<Entry>> groupedEntries = getEntriesSectioned();
        for ( List<Entry> row :  groupedEntries ) {
            if (section == sectionCounter){
                return position;
            }
            sectionCounter++;
            position+= 1 + row.size(); // section header plus its entries
        }
        return -1;
    }

    /**
     * The channel is dereferenced, so callers must pass a non-null one; pages without a channel
     * never match.
     */
    public FeedPage firstFeedPageForChannel(String channel) {
        synchronized (this) {
            for ( FeedPage feedPage :  feedPages ) {
                if (channel.equals(feedPage.getChannel())) {
                    return feedPage;
                }
            }
            return null;
        }
    }

    /**
     * Null until some page has content.
     */
    public String getFirstChannel() {
        FeedPage feedPage = firstFeedPageWithContent();
        if ( null == feedPage) {
            return null;
        }
        return feedPage.getChannel();
    }

    /**
     * Only non-null channels are collected.
     */
    public Set<String> allChannels() {
        HashSet<String> channels = new HashSet<>();
        synchronized (this) {
            for (FeedPage feedPage : feedPages) {
                final String channel = feedPage.getChannel();
                if (channel != null) {
                    channels.add(channel);
                }
            }
            return channels;
        }
    }

    public boolean isHomeFeed() {
        return false;
    }

    public boolean isSectionedByFeeds() {
        return false;
    }

    /**
     * Only records the event id on the page for the event's channel and marks the event processed;
     * entries are left unchanged. Expects such a page to exist.
     */
    public void processIdleEvent(Event event) {
        FeedPage feedPage = firstFeedPageForChannel(event.getChannel());
        feedPage.setLastEventId(event.getEventId());
        event.notifyProcessed();
    }

    /**
     * Fallback for update and delete events the page could not apply: the whole first page is
     * reloaded.
     */
    protected void processAsReset(Event event) {
        Logger.info("Processing #sse event {} as #reset.", event);
        processResetEvent( event);
    }

    /**
     * Loads a fresh copy of the first page URL as a separate page, so current pages stay visible
     * until it finishes. If ensureLoading returns null, no callbacks are registered and null is
     * returned.
     */
    public LoaderTaskInterface processResetEvent(Event event) {
        Logger.debug("#processing #reset for #event: {}", event);
        String urlString = firstFeedPage().getUrlString();
        FeedPage feedPage = new FeedPage(urlString, this);
        LoaderTaskInterface loader = feedPage.ensureLoading();
        if (null != loader) {
            // must defer event pocessing steps until page has loaded, or will have failed
            loader.onDidLoad(() -> {
                synchronized (this) {
                    replaceFirstFeedPage(feedPage);
                    if (!event.isPseudo()) {
                        feedPage.setLastEventId(event.getEventId());

                    }
                    URL nextPageUrl = feedPage.getNextPageUrl();
                    // Trailing pages are kept only if the new page's next link still equals the
                    // URL of the current second page; otherwise they are dropped.
                    if (nextPageUrl == null || feedPages.size() <= 1) {
                        Logger.debug("#removing trailing pages. No #next link given.");
                        removeAllButFirstFeedPage();
                    } else {
                        String nextPageUrlString = nextPageUrl.toExternalForm();
                        if (!nextPageUrlString.equals(feedPages.get(1).getUrlString())) {
                            Logger.debug("#removing trailing pages. #next link does not match.");
                            removeAllButFirstFeedPage();
                        }
                    }
                }

                // The event is marked processed whether or not trailing pages were removed, and
                // observers then get a first-page-loaded notification.
                event.notifyProcessed();
                setChanged();
                notifyObservers(NOTIFICATION_FIRST_PAGE_DID_LOAD);

            });
            // On failure the event is still marked processed, and the old pages stay in place.
            loader.onDidNotLoad(() -> event.notifyProcessed());
        }
        return loader;
    }

    /**
     * Adds the item to the channel's page with no reset fallback, then notifies as a page load.
     */
    public void processAddEvent(Event event) {
        FeedPage feedPage = firstFeedPageForChannel(event.getChannel());
        feedPage.addJsonEntry(event.getItem());
        feedPage.setLastEventId(event.getEventId());
        event.notifyProcessed();
        notifyPageDidLoad(feedPage);
    }

    /**
     * If the page cannot apply the update, the event goes through a full reset instead.
     * processDeleteEvent and processDeleteManyEvent follow the same pattern.
     */
    public void processUpdateEvent(Event event) {
        FeedPage feedPage = firstFeedPageForChannel(event.getChannel());
        boolean eventProcessed = feedPage.updateJsonEntry(event.getItem());
        if (eventProcessed) {
            feedPage.setLastEventId(event.getEventId());
            event.notifyProcessed();
            notifyPageDidLoad(feedPage);
        } else {
            processAsReset(event);
        }
    }

    public void processDeleteEvent(Event event) {
        FeedPage feedPage = firstFeedPageForChannel(event.getChannel());
        boolean eventProcessed = feedPage.deleteJsonEntry(event.getItem());
        if (eventProcessed) {
            feedPage.setLastEventId(event.getEventId());
            event.notifyProcessed();
            notifyPageDidLoad(feedPage);
        } else {
            processAsReset(event);
        }
    }

    public void processDeleteManyEvent(Event event) {
        FeedPage feedPage = firstFeedPageForChannel(event.getChannel());
        boolean eventProcessed = feedPage.deleteManyJsonEntries(event.getItems());
        if (eventProcessed) {
            feedPage.setLastEventId(event.getEventId());
            event.notifyProcessed();
            notifyPageDidLoad(feedPage);
        } else {
            processAsReset(event);
        }
    }

}
