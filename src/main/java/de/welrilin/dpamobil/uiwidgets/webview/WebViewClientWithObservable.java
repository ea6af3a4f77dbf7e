/*
 * Broadcasts the WebView's page-load progress to registered observers. Each page start and each
 * page finish first runs the platform handling, then marks the shared observable as changed and
 * notifies its observers with one of the two string constants. Subclasses inherit this and the
 * feedback helper used when links are followed.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.welrilin.domain.utils.ObservableWithWeakReferences;
import de.welrilin.dpamobil.util.Fix;

public class WebViewClientWithObservable extends WebViewClient {

    public static final String NOTIFICATION_PAGELOAD_STARTED = "NotificationPageLoadStarted";
    public static final String NOTIFICATION_PAGELOAD_FINISHED = "NotificationPageLoadFinished";

    protected final ObservableWithWeakReferences observable = new ObservableWithWeakReferences();

    public ObservableWithWeakReferences getObservable() {
        return observable;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        getObservable().setChanged();
        getObservable().notifyObservers(NOTIFICATION_PAGELOAD_STARTED);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        getObservable().setChanged();
        getObservable().notifyObservers(NOTIFICATION_PAGELOAD_FINISHED);
    }

    /**
     * Produce some haptic feedback.
     */
    protected void performHapticFeedback(final View view) {
        Fix.contextClick(view);
    }
}
