/*
 * Shows a feed's entries as swipeable pages and keeps the visible page, the chosen entry and the
 * host activity's title and menu in step. onCreate resolves the feed from the arguments and starts
 * loading it if it has no content. onCreateView builds the pager with a DetailFeedSlideAdapter,
 * hooks a data-set observer and a page listener, and aligns with the entry once content exists.
 * Each feed change runs alignWithEntry on the UI thread, which picks an entry and selects it under
 * onceSelectToken. Swiping broadcasts the new selection through the application, and sharing
 * reloads the entry's e-mail detail before opening mail.
 */
package de.welrilin.dpamobil.activities;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.adapter.AbstractFeedSlideAdapter;
import de.welrilin.dpamobil.adapter.DetailFeedSlideAdapter;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.pagerview.ActivatableViewPager;
import de.welrilin.dpamobil.util.DispatchOnce;
import de.welrilin.dpamobil.util.Fix;
import de.welrilin.dpamobil.util.MailActivityLauncher;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntrySlidePageFragment
    extends Fragment  {
    
    protected static final Logger log = LoggerFactory.getLogger(EntrySlidePageFragment.class);
    
    /**
     * Guards the selectEntry call in alignWithEntry; it is replaced whenever a new view or adapter
     * is set up, so the selection can be dispatched again for it.
     */
    protected DispatchOnce.Token onceSelectToken = new DispatchOnce.Token();
    
    protected AbstractFeedSlideAdapter pagerAdapter;
    
    protected ActivatableViewPager viewPager;
    
    /**
     * Entry the fragment is aligned to, null until chosen; if set before the view exists it picks
     * the pager's starting page.
     */
    protected Entry entry;
    
    public EntrySlidePageFragment() {
        super();
        log.debug("#fragment created");
    }
    
    /**
     * Delegates to the adapter, so it is only usable after onCreateView has set one.
     */
    public Feed getFeed() {
        return getPagerAdapter().getFeed();
    }
    
    public Entry getEntry() {
        return entry;
    }
    
    public void setEntry(Entry entry) {
        this.entry = entry;
    }
    
    public boolean hasEntry() {
        return getEntry() != null;
    }
    
    public AbstractFeedSlideAdapter getPagerAdapter() {
        return pagerAdapter;
    }
    
    public void setPagerAdapter(AbstractFeedSlideAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
        // A new adapter gets a fresh token so alignWithEntry can select against it.
        clearOnceSelectToken();
    }
    
    public ActivatableViewPager getViewPager() {
        return viewPager;
    }
    
    public void setViewPager(ActivatableViewPager viewPager) {
        this.viewPager = viewPager;
    }
    
    protected Bundle argumentsToUse() {
        return new ArgumentsResolver().resolveBundle(this);
    }
    
    protected void clearOnceSelectToken() {
        this.onceSelectToken = new DispatchOnce.Token();
    }
    
    /**
     * Returns null when detached or when the host is not an AbstractFragmentActivity, so callers
     * must check the result.
     */
    protected AbstractFragmentActivity getFragmentActivity() {
        FragmentActivity innerActivity = getActivity();
        if(innerActivity instanceof AbstractFragmentActivity) {
            return (AbstractFragmentActivity) innerActivity;
        } else {
            return null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle arguments = argumentsToUse();
        FeedResolver resolver = new FeedResolver(arguments);
        Feed feed = resolver.resolveFeedToUse();
        // Starting the load here lets content arrive while the view is built; a feed that already
        // has content is left as is.
        if (! feed.hasContent() ) {
            feed.ensureLoading();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivatableViewPager pager = (ActivatableViewPager) inflater.inflate(R.layout.activity_entry_detail_pager,container,false);
        
        // A recreated view gets a fresh token so its entry is selected again.
        clearOnceSelectToken();
        pager.setClipChildren(true);
        
        Bundle arguments = argumentsToUse();
        FeedResolver resolver = new FeedResolver(arguments);
        Feed feed = resolver.resolveFeedToUse();
        AbstractFeedSlideAdapter adapter = new DetailFeedSlideAdapter(this);
        adapter.setFeed(feed);
        
        // Feed changes reported through the adapter realign the pager with the entry.
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                EntrySlidePageFragment.this.onChangedFeed();
            }
        };
        
        adapter.registerDataSetObserver(dataSetObserver);
        pager.setAdapter(adapter);
        
        // Opens on the known entry's page; -1 means the adapter does not hold it, which leaves the
        // pager on its first page.
        if(hasEntry()) {
            int position = adapter.getEntryPosition(getEntry());
            if(-1 != position) {
                pager.setCurrentItem(position);
            }
        }
        
        // Both fields must be set before alignWithEntry, which reads them through getFeed and
        // selectEntry.
        setViewPager(pager);
        setPagerAdapter(adapter);
        
        // With content already present the pager is aligned now; otherwise onChangedFeed does it
        // when the data changes.
        if(feed.hasContent()) {
            alignWithEntry();
        }
        
        ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position indexes the feed's entry list directly, so the adapter's page order
                // must match getEntries.
                Entry entry = getFeed().getEntries().get(position);
                DPAMobileApplication.getInstance()
                    .getSelectionBroadcaster()
                    .broadcast(this, DPAMobileApplication.NOTIFICATION_SELECTION_CHANGED, entry);
                
                EntrySlidePageFragment.this.updateActivityForEntry();
            }
        };
        getViewPager().addOnPageChangeListener(listener);
        
        return pager;
    }
    
    /**
     * Alignment touches the pager, so it is posted to the UI thread; a detached fragment ignores
     * the change.
     */
    public void onChangedFeed() {
        Activity activity = getActivity();
    
        if(activity != null) {
            activity.runOnUiThread(this::alignWithEntry);
        }
    }
    
    /**
     * With no entry set, the one whose URL matches KEY_ENTRY_URLSTRING in the arguments is chosen,
     * or the feed's first entry when that argument is absent; an unmatched URL or an empty feed
     * leaves it unset. A chosen entry starts loading. Selecting it goes through onceSelectToken,
     * while without an entry only the activity is refreshed.
     */
    protected void alignWithEntry() {
        Bundle arguments = argumentsToUse();
        
        if(! hasEntry() && arguments != null) {
            String urlString = arguments.getString(Entry.KEY_ENTRY_URLSTRING);
            
            if(urlString != null) {
                Entry entry = getFeed().findEntryByUrlString(urlString);
            
                if(entry != null) {
                    setEntry(entry);
                    log.debug("#entry found: {}", getEntry());
                    getEntry().ensureLoading();
                }
            } else {
                List<Entry> entries = getFeed().getEntries();
                if(! entries.isEmpty()) {
                    setEntry(entries.get(0));
                    getEntry().ensureLoading();
                }
            }
        }
        
        if(hasEntry()) {
            Fix.me(null);
            DispatchOnce.run(this.onceSelectToken, () -> {
                selectEntry(getEntry().getUrlString());
            });
        } else {
            updateActivityForEntry();
        }
    }
    
    /**
     * Looks the entry up by URL, makes it current and moves the pager to its page; an unknown URL
     * changes nothing but still refreshes the activity.
     */
    public void selectEntry(String urlString) {
        Entry entry = getFeed().findEntryByUrlString(urlString);
        
        if(entry != null) {
            setEntry(entry);
            log.debug("Entry found: {}", getEntry());
            getEntry().ensureLoading();
            
            int positionTo = getPagerAdapter().getEntryPosition(entry);
            int positionFrom = getViewPager().getCurrentItem();
        
            if(positionTo != positionFrom) {
                log.debug("Setting #selection to #position: {}", positionTo);
                // Only neighbouring pages animate: going from page 3 to 4 slides, while 3 to 7
                // jumps.
                boolean smoothly = 1 == Math.abs(positionTo - positionFrom);
                getViewPager().setCurrentItem(positionTo,smoothly);
            } else {
                log.debug("Current #selection #position did not change.");
            }
        }
        
        updateActivityForEntry();
    }
    
    /**
     * Reads the entry from the pager's visible page rather than the entry field, which swiping
     * does not update; null with no adapter or no pages.
     */
    protected Entry currentEntry() {
        ViewPager pager = getViewPager();
        AbstractFeedSlideAdapter adapter = (AbstractFeedSlideAdapter) pager.getAdapter();
    
        if(adapter != null && adapter.getCount() > 0) {
            return (adapter.getEntry(pager.getCurrentItem()));
        } else {
            return null;
        }
    }
    
    /**
     * Makes the host rebuild its title and options menu for the current entry; skipped when
     * detached.
     */
    protected void updateActivityForEntry() {
        AbstractFeedFragmentActivity activity = (AbstractFeedFragmentActivity) getActivity();
        
        if(activity != null) {
            activity.updateActionBarTitle();
            activity.invalidateOptionsMenu();
        }
    }
    
    /**
     * Works on the visible page's entry and does nothing when detached, or when there is no entry,
     * no e-mail detail entry or no loader task.
     */
    public void startMailShareActivity() {
        AbstractFragmentActivity activity = getFragmentActivity();
        if(activity == null) {
            return;
        }
        
        log.debug("Starting #share activity");
        Entry entry = currentEntry();
        if(entry != null) {
            Entry detailEmailEntry = entry.getDetailEmailEntry();
            if(detailEmailEntry != null) {
                // Content is dropped first so the mail is built from a new load. ensureLoading marks
                // the entry as loading before the task starts, so the callbacks below wait for it.
                detailEmailEntry.dropContent();
                LoaderTaskInterface loaderTask = detailEmailEntry.ensureLoading();
            
                if(loaderTask != null) {
                    // A loading toast covers the wait; success launches mail with the loaded
                    // entry, failure swaps the toast for an error toast.
                    activity.showToast(R.string.toast_loading);
                    
                    loaderTask.onDidLoad(() -> {
                        log.debug("#share detail content did #load. url=\"{}\"",detailEmailEntry.getUrl());
                        MailActivityLauncher.launchWithEntry(activity, detailEmailEntry);
                        activity.dropToast();
                    });
                    
                    loaderTask.onDidNotLoad(() -> {
                        log.error("#share detail content did not #load. url=\"{}\"",detailEmailEntry.getUrl());
                        activity.dropToast();
                        activity.showToast(R.string.toast_content_did_not_Load);
                    });
                }
            }
        }
    }
    
    /**
     * True only when an entry has been chosen and the visible page's entry has an e-mail detail
     * URL.
     */
    public boolean isEntrySharable() {
        Entry entry = currentEntry();
        return (
            this.entry != null &&
            entry != null &&
            entry.getDetailEmailUrl() != null
            );
    }
    
    
    
}
