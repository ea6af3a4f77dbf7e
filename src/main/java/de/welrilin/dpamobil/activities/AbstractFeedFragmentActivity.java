/*
 * Sets the action bar from the subclass's feed and inherited breadcrumbs. The title comes from
 * getTitleString; the subtitle joins the inherited labels with a resource separator, or shows a
 * fixed empty-breadcrumb string when none were passed in.
 */
package de.welrilin.dpamobil.activities;

import androidx.appcompat.app.ActionBar;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.utils.Helpers;
import de.welrilin.dpamobil.gallery.R;

import java.util.List;

public abstract class AbstractFeedFragmentActivity extends AbstractFragmentActivity {
	public abstract Feed getFeed();

	/**
	 * Update Title and Subtitle displayed in the Actionbar
	 */
	public void updateActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(getTitleString());
			List<String> breadcrumbs = getInheritedBreadcrumbs();
			if (breadcrumbs.isEmpty()) {
				ab.setSubtitle(R.string.breadcrumb_empty);
			} else {
				ab.setSubtitle(Helpers.joinStrings(breadcrumbs, getResources().getString(R.string.breadcrumb_subtitle_separator)));
			}
		}
	}

	public String getTitleString() {
		Feed feed = getFeed();
		// The app name is the fallback when there is no feed, the feed has no content, or its
		// title is null.
		if (feed != null && feed.hasContent()) {
			String title = feed.getTitle();
			if (title != null) {
				return title;
			}
		}

		return getResources().getString(R.string.app_name);
	}
}
