/*
 * Hosts the slide page fragment declared by its layout and builds the action bar around the entry
 * that fragment currently shows. Feed, title and share action all come from the fragment at
 * entry_container_fragment, so getFeed and the menu depend on the layout having created it.
 */
package de.welrilin.dpamobil.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.util.Fix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntrySlideActivity extends AbstractFeedFragmentActivity {

    protected static final Logger log = LoggerFactory.getLogger(EntrySlideActivity.class);

    // life-cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        log.debug("#activity created.");

        setContentView(R.layout.activity_entry_detail_container);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(isDisplayHomeButton());

            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setHomeButtonEnabled(false);

            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this,
                    R.drawable.action_bar_bottom_line
            ));

        }

        Bundle bundle;

        // Only on a fresh start with extras is the feed taken from the store by its URL string and
        // told to load; a recreated activity with saved state skips this.
        if (savedInstanceState == null && (bundle = getIntent().getExtras()) != null) {

            Feed feed = Feed.fromStore((String) bundle.get(Feed.KEY_FEED_URLSTRING));

            feed.ensureLoading();

        }

	}

    /**
     * Runs after onCreate has inflated the layout, so the fragment that getFeed reads is present
     * for the title.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateActionBarTitle();
    }

	/**
	 * The share action shows only when the current entry has a detail email entry; its icon is
	 * tinted first.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.entry_actions, menu);

		EntrySlidePageFragment slidePageFragment = getSlidePageFragment();

		Entry entry = slidePageFragment.currentEntry();

		MenuItem shareEntryMenuItem =
			menu.findItem(R.id.entry_share_action);

		if (shareEntryMenuItem != null) {

			colorizeForActionBar(shareEntryMenuItem.getIcon());

			boolean isShareActionVisible = (entry != null && entry.getDetailEmailEntry() != null);

			shareEntryMenuItem.setVisible(isShareActionVisible);

			log.debug("Share entry is visible: {}", isShareActionVisible);

		}

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Tints only when set_action_bar_tint_color is true; otherwise the drawable keeps its own
	 * colours.
	 */
	public void colorizeForActionBar(Drawable drawable) {

		if (getResources().getBoolean(R.bool.set_action_bar_tint_color))
			Fix.setSrcInColorFilter(drawable,
					ContextCompat.getColor(this, R.color.actionbar_icon_tint)
			);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Home returns true even without a parent intent, so the click is consumed either way;
		// share hands over to the fragment.
		if (itemId == android.R.id.home) {

			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);

			if (parentActivityIntent != null)
				NavUtils.navigateUpTo(this, parentActivityIntent);

			return true;

		} else if (itemId == R.id.entry_share_action) {

			getSlidePageFragment().startMailShareActivity();

			return true;

		}

		/* else */
		return super.onOptionsItemSelected(item);

	}

	public EntrySlidePageFragment getSlidePageFragment() {

		return (EntrySlidePageFragment) getSupportFragmentManager()
				.findFragmentById(R.id.entry_container_fragment);

	}

	@Override
	public Feed getFeed() {

		return getSlidePageFragment().getFeed();

	}

}
