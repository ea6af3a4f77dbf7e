package de.welrilin.dpamobil.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.dpamobil.DPAMobileApplication;

/**
 * Utility class to resolve the arguments to be used in an
 * {@link Activity} or {@link Fragment}. Basically, this brings
 * down current arguments by ensuring a key set or argument bundle.
 * 
 * Feed identification is crucial for that. If neither the arguments
 * nor the intent data provide a feed URL, the application's start
 * URL is used.
 * 
 *
 */
public class ArgumentsResolver {
	/**
	 * URL lookup order: bundle, then intent data string, then the application's start URL.
	 */
	Bundle ensureBundleHasFeedUrl(Bundle argumentBundle, Intent intent) {
		String url = argumentBundle.getString(Feed.KEY_FEED_URLSTRING);
		if ((url == null) && (intent != null)) {
			url = intent.getDataString();
		}
		if (url == null) {
			url = DPAMobileApplication.getInstance().getStartUrlString();
		}

		// Ensure returned bundle contains valid data in the
		// key Feed.KEY_FEED_URLSTRING
		if (url != null) {
			// Clone so the caller's bundle, whether intent extras or fragment arguments, is not
			// changed.
			argumentBundle = (Bundle) argumentBundle.clone();

			argumentBundle.putString(Feed.KEY_FEED_URLSTRING, url);
		}

		// If no URL is found, the original bundle is returned without the key.
		return argumentBundle;
	}

	Bundle resolveBundle(Activity activity) {
		Intent intent = activity.getIntent();

		if (intent.getExtras() == null)
			return ensureBundleHasFeedUrl(new Bundle(), intent);
		else
			return ensureBundleHasFeedUrl(intent.getExtras(), intent);
	}

	public Bundle resolveBundle(Fragment fragment) {
		Bundle arguments = fragment.getArguments();
		// requireActivity throws if the fragment is not attached.
		Activity activity = fragment.requireActivity();

		// Without arguments the activity's extras are used. With arguments, the intent only
		// supplies the data-string fallback.
		if (arguments == null)
			return resolveBundle(activity);
		else
			return ensureBundleHasFeedUrl(arguments, activity.getIntent());
	}
}
