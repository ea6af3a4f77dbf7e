/*
 * Feed subtype that reports true for both the home-feed and sectioned-by-feeds checks, passing its
 * URL string on to Feed.
 */
package de.welrilin.domain.feeds;

public class HomeFeed extends Feed {

    @Override
    public boolean isHomeFeed() {
        return true;
    }

    @Override
    public boolean isSectionedByFeeds() {
        return true;
    }

    public HomeFeed(String urlString) {
        super(urlString);
    }
}
