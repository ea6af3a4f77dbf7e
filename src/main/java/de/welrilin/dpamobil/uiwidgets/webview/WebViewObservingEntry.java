/*
 * Displays the content of one Entry held by an observer: whenever the observer's callback runs,
 * updateForEntry either loads the entry's HTML and fades the view in, or hides the view and shows
 * a blank page. It then schedules an options-menu refresh on the host activity. All HTML loaded
 * through loadDataWithBaseURL first passes through the content replacements. Detaching from the
 * window posts a switch to a blank page.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserver;
import de.welrilin.dpamobil.util.Fix;

public class WebViewObservingEntry extends WebView {

    protected static final String ABOUT_BLANK = "about:blank";
    protected static final String TEXT_HTML = "text/html";

    /**
     * Created with the view, so posted tasks run on the looper of the thread that constructed it.
     */
    protected final Handler handler = new Handler();

    protected PluggableObserver<Entry> observer = new PluggableObserver<>(() -> {
        // Updating is skipped when the view has no context.
        if (getContext() == null) {
            return;
        }
        updateForEntry();
    });

    protected PluggableObserver<Entry> getObserver() {
        return observer;
    }

    @Deprecated
    public WebViewObservingEntry(Context context) {
        super(context);
    }

    @Deprecated
    public WebViewObservingEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Deprecated
    public WebViewObservingEntry(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Entry getEntry() {
        return getObserver().getObservable();
    }

    public void setEntry(final Entry entry) {
        getObserver().setObservable(entry);
    }

    public boolean hasEntry() {
        return getEntry() != null;
    }

    /**
     * Shows the entry content if it is loaded, otherwise hides the view and shows a blank page.
     */
    protected void updateForEntry() {
        if (hasEntry() && getEntry().hasContent()) {
            String entryContent = getEntry().getEntryContent();
            // Using the entry URL as base lets relative links and resources in the content resolve
            // against it.
            loadDataWithBaseURL(getEntry().getUrlString(), entryContent, TEXT_HTML, null, null);

            final int animationDuration = getResources().getInteger(R.integer.default_animation_duration_ms);
            animate().setDuration(animationDuration).alpha(1f);
        } else {
            // Without animation
            setAlpha(0f);
            loadUrl(ABOUT_BLANK);
        }

        invalidateOptionsMenu();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, Fix.contentWithReplacements(data), mimeType, encoding, historyUrl);
    }

    protected void invalidateOptionsMenu() {
        final Context context = getContext();
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // Posted rather than called directly, and the activity state is checked when the task
            // runs, because the activity may be finishing or destroyed by then.
            handler.post(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Move to about:blank once detached
        handler.post(() -> loadUrl(ABOUT_BLANK));

        super.onDetachedFromWindow();
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        return false;
    }
}
