/*
 * Builds one detail page per feed entry for a pager. Each page inflates an entry_detail layout and
 * binds a copy of the entry to both its web view and its progress bar. It then starts loading,
 * tags the layout with that copy and returns the copy as the page key. configureWebView sets
 * cache, script and zoom options and a touch listener that closes the host's drawer. It also
 * installs a web view client built with the default application credentials.
 */
package de.welrilin.dpamobil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.EntrySlidePageFragment;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.progressview.ProgressBarObservingLoadable;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewClientUsingCredentialsAndURLLoadOverride;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewObservingEntry;

public class DetailFeedSlideAdapter extends AbstractFeedSlideAdapter {

    /**
     * Used only to reach the hosting activity when the article is touched.
     */
    protected final EntrySlidePageFragment fragment;

    public EntrySlidePageFragment getFragment() {
        return fragment;
    }


    public DetailFeedSlideAdapter(EntrySlidePageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Entry instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to the container by the addView call further
        // down.
        View layout = inflater.inflate(R.layout.entry_detail, null);
        WebViewObservingEntry webView = layout.findViewById(R.id.entry_detail);
        configureWebView(webView);
        // Each page gets its own copy of the entry, so the base class maps it back to the feed by
        // URL string in getItemPosition.
        Entry entry = getEntry(position).copy();
        webView.setEntry(entry);
        ProgressBarObservingLoadable progressBar = layout.findViewById(R.id.entry_spinner);
        progressBar.setLoadable(entry);
        // Web view and progress bar are bound first, so both observe the entry from the start of
        // loading.
        entry.ensureLoading();
        // The tag must be this same copy, since isViewFromObject and destroyItem match by
        // identity.
        layout.setTag(entry);
        container.addView(layout, 0);
        return entry;
    }


    protected void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Cache path and cache mode come from the application instance, so all pages share one web
        // view cache.
        webSettings.setAppCachePath(DPAMobileApplication.getInstance().getSharedWebViewCachePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(DPAMobileApplication.getInstance().getWebViewCacheMode());
        webView.setHapticFeedbackEnabled(true);
        // Touching the article closes the navigation drawer; the touch itself is not consumed
        webView.setOnTouchListener((v, event) -> {
            // getActivity gives null once the fragment is detached; instanceof is then false and
            // nothing happens.
            FragmentActivity activity = getFragment().getActivity();
            if (activity instanceof EntryListActivity) {
                ((EntryListActivity) activity).hideDrawer();
            }
            return false;
        });
        // Loads run through a client built with the default application credentials.
        webView.setWebViewClient(new WebViewClientUsingCredentialsAndURLLoadOverride(ApplicationCredentials.getDefaultInstance()));
    }
}
