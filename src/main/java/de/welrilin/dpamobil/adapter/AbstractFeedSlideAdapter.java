/*
 * Pages through the entries of one Feed in a PagerAdapter, using each Entry as the page key. The
 * feed is held in a PluggableObserver that is given notifyDataSetChanged as its callback. A page's
 * view is tagged with its Entry, and views are matched to keys by object identity. getItemPosition
 * finds a key's current index by URL, so a page keeps its place after the feed changes. Subclasses
 * build pages in instantiateItem.
 */
package de.welrilin.dpamobil.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserver;

public abstract class AbstractFeedSlideAdapter extends PagerAdapter {
    protected final PluggableObserver<Feed> feedObserver = new PluggableObserver<Feed>(this::notifyDataSetChanged);

    protected PluggableObserver<Feed> getFeedObserver() {
        return feedObserver;
    }

    public Feed getFeed() {
        return getFeedObserver().getObservable();
    }

    public void setFeed(Feed feed) {
        getFeedObserver().setObservable(feed);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view's tag must be the very Entry returned by instantiateItem, since this compares
        // by identity, not equals.
        return (object instanceof Entry) && (view.getTag() == object);
    }


    @Override
    public int getCount() {
        Feed feed = getFeed();
        if (feed == null) {
            return 0;
        }

        return feed.getEntries().size();
    }

    public Entry getEntry(int position) {
        Feed feed = getFeed();
        if (feed == null) {
            return null;
        }
        // position must lie between 0 and getCount() minus one.
        return feed.getEntries().get(position);
    }

    public int getEntryPosition(Entry entry) {
        Feed feed = getFeed();
        if (feed == null) {
            return -1;
        }
        // Page keys can be copies of the feed's entries, so the key is mapped back to the feed's
        // own instance by URL before indexOf; entry must not be null.
        entry = feed.findEntryByUrlString(entry.getUrlString());
        return feed.getEntries().indexOf(entry);
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Entry) {
            int index = getEntryPosition((Entry) object);
            // An entry no longer in the feed gives -1, which becomes POSITION_NONE so the pager
            // removes that page.
            if (-1 == index)
                return POSITION_NONE;
            else
                return index;
        }

        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof Entry) {
            View view = null;
            // Finds the child whose tag is this exact key, matching isViewFromObject.
            for (int idx = 0; idx < container.getChildCount(); ++idx)
                if (container.getChildAt(idx).getTag() == object) {
                    view = container.getChildAt(idx);
                    break;
                }
            container.removeView(view);
        }
    }

    @Override
    public abstract Entry instantiateItem(ViewGroup container, int position);
}
