/*
 * Minimal view of something fetched from a URL: its loading state, plus a way to start loading.
 */
package de.welrilin.domain.loadable;

import de.welrilin.domain.asynctasks.LoaderTaskInterface;

public interface Loadable {
	boolean isLoading();
	boolean hasContent();
	boolean hasLoadingFailure();
	String getUrlString();
	LoaderTaskInterface ensureLoading();
}
