/*
 * Turns the feed URL in an argument bundle into a Feed from the shared Feed store. The
 * application's start URL is handled specially: if no feed for it is stored yet, a HomeFeed is
 * created, given the section order saved in preferences and put into the store, so later calls
 * find it there.
 */
package de.welrilin.dpamobil.activities;

import android.os.Bundle;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.feeds.HomeFeed;
import de.welrilin.dpamobil.DPAMobileApplication;

public class FeedResolver {
    
    final Bundle bundle;
    
    public FeedResolver(Bundle bundle) {
        this.bundle = bundle;
    }
    
    public Bundle getBundle() {
        return this.bundle;
    }
    
    /**
     * Requires a bundle that holds the feed URL under KEY_FEED_URLSTRING.
     */
    public boolean isResolvingToHomeFeed() {
        DPAMobileApplication application = DPAMobileApplication.getInstance();
        String homeFeedUrlString = application.getStartUrlString();
        
        String feedUrlString = this.resolveFeedUrlToUse();
        
        return feedUrlString.equals(homeFeedUrlString);
    }
    
    public String resolveFeedUrlToUse() {
        return getBundle().getString(Feed.KEY_FEED_URLSTRING);
    }
    
    public Feed resolveFeedToUse() {
        String feedUrlString = resolveFeedUrlToUse();
    
        if(isResolvingToHomeFeed() && Feed.Store.getLoadable(feedUrlString) == null) {
            HomeFeed feed = new HomeFeed(feedUrlString);
            DPAMobileApplication application = DPAMobileApplication.getInstance();
            feed.setSectionOrderAsOfUser(application.getSectionOrderFromPreferences(feed));
            Feed.Store.putLoadable(feed);
            return(feed);
        } else {
            // Other URLs, and a home feed already stored, come from Feed.fromStore.
            return Feed.fromStore(feedUrlString);
        }
    }
}
