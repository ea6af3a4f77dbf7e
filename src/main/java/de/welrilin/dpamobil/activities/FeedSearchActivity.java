/*
 * Runs an entry list as a search result screen whose intent carries the query, the URL of the feed
 * to show and the URL of the feed the search started from. That base feed is fetched from the
 * store, waited on until loaded, and supplies an extra breadcrumb on single-pane layouts. Starting
 * another search from here finishes this screen first, so result screens do not pile up behind
 * each other.
 */
package de.welrilin.dpamobil.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.feeds.Feed;
import de.welrilin.dpamobil.gallery.R;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedSearchActivity
    extends EntryListActivity {
    
    protected static final Logger log = LoggerFactory.getLogger(FeedSearchActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        String query = intent.getStringExtra(SearchManager.QUERY);
        log.debug("Search activity created. Query: {}", query);
    }
    
    /**
     * All five conditions must hold: action ACTION_SEARCH, a query, extras present, and both the
     * feed URL and the base feed URL in them.
     */
    public static boolean isSearchIntent(Intent intent) {
        return (
            Objects.equals(intent.getAction(), Intent.ACTION_SEARCH) &&
                intent.getStringExtra(SearchManager.QUERY) != null &&
                intent.getExtras() != null &&
                intent.getExtras().getString(Feed.KEY_FEED_URLSTRING) != null &&
                intent.getExtras().getString(Feed.KEY_SEARCHBASEFEED_URLSTRING) != null
        );
    }
    
    @Override
    public Feed getSearchBaseFeed() {
        Bundle bundle = getIntent().getExtras();
        
        if(bundle != null) {
            String searchBaseFeedUrlString = bundle.getString(Feed.KEY_SEARCHBASEFEED_URLSTRING);
            
            if(searchBaseFeedUrlString != null) {
                Feed feed = Feed.fromStore(searchBaseFeedUrlString);
                // Blocks the calling thread until the started load ends; with a null task the feed
                // is returned without waiting.
                LoaderTaskInterface loaderTask = feed.ensureLoading();
                if(loaderTask != null) loaderTask.await();
                return feed;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    @Override
    public void startActivity(Intent intent) {
        // The new search replaces this one, so finish is called before launching it and the old
        // result leaves the back stack.
        if(isSearchIntent(intent)) {
            log.debug("Finishing current search activity: {}", this);
            finish();
        }
        
        super.startActivity(intent);
    }
    
    @Override
    public String getTitleString() {
        // The localized prefix is followed directly by the query text.
        return getResources().getString(R.string.title_prefix_search)
            +getIntent().getStringExtra(SearchManager.QUERY);
    }
    
    String getSearchBaseFeedTitle() {
        Feed feed = getSearchBaseFeed();
        if(feed == null) return null;
        return feed.getTitle();
    }
    
    @Override
    public List<String> getInheritedBreadcrumbs() {
        // Only a single pane adds the base feed title as an extra breadcrumb, skipping a null or
        // empty title and one the list that started the search already passed on. Adding
        // requires the inherited list to be mutable.
        if(hasTwoPanes()) {
            return super.getInheritedBreadcrumbs();
        } else {
            List<String> breadcrumbs = super.getInheritedBreadcrumbs();
            
            if(!hasTwoPanes()) {
                String title = getSearchBaseFeedTitle();
                if(title != null && ! title.isEmpty() && (breadcrumbs.isEmpty() || ! title.equals(breadcrumbs.get(breadcrumbs.size() - 1)))) {
                    breadcrumbs.add(title);
                }
            }
            
            return breadcrumbs;
        }
    }
}
