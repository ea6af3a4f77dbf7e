/*
 * Shows the gallery images in a full-screen pager, with two fading overlays: a top text view
 * reading "n / count" and a bottom web view holding the current image's HTML caption. onCreate
 * reads the image list and start position from the intent, passes the list to a
 * GalleryDetailPagerAdapter and listens for page changes, so each change refreshes both overlays
 * through onPageChanged. Tapping a photo fades the overlays in or out. Tapping the caption
 * animates the bottom overlay between its layout height, kept in savedBottomOverlayHeight, and an
 * expanded height. While resumed, a Timer polls the current page's loading state to show or hide
 * the spinner.
 */
package de.welrilin.dpamobil.gallery;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.welrilin.domain.loadable.Image;
import de.welrilin.dpamobil.activities.AbstractFragmentActivity;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableSingleTapDetector;
import de.welrilin.dpamobil.uiwidgets.webview.NonScrollingWebView;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewClientUsingApplicationCredentials;
import de.welrilin.dpamobil.util.DispatchMain;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class GalleryDetailActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener {

    // Keys for the top and bottom overlay alpha in the saved instance state, prefixed with the
    // package name.
    public static final String KEY_SAVED_OVERLAY_ALPHA_TOP = GalleryDetailActivity.class.getPackage().getName() + ".KeySavedOverlayAlphaT";
    public static final String KEY_SAVED_OVERLAY_ALPHA_BOTTOM = GalleryDetailActivity.class.getPackage().getName() + ".KeySavedOverlayAlphaB";

    private GalleryDetailPagerAdapter pagerAdapter;

    // onCreate passes this same list instance to the pager adapter, so an index checked against
    // the adapter count also indexes this list in updateOverlayCaptionWebView.
    private List<ParcelableImageModel> data = Collections.emptyList();

    // Start page read from the intent; after onCreate the current page is always read from the
    // ViewPager instead.
    private int position;

    public GalleryDetailPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void setPagerAdapter(GalleryDetailPagerAdapter pagerAdapter) {
        Objects.requireNonNull(pagerAdapter);
        this.pagerAdapter = pagerAdapter;
    }

    public List<ParcelableImageModel> getData() {
        return data;
    }

    public void setData(List<ParcelableImageModel> data) {
        Objects.requireNonNull(data);
        this.data = data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ViewPager getViewPager() {
        return findViewById(R.id.gallery_detail_pager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_gallery_detail);

        // getParcelableArrayListExtra returns null when the extra is missing, so starting this
        // activity without KEY_IMAGE_MODELS_EXTRA fails in setData's null check. A missing
        // position extra defaults to the first page.
        setData(getIntent().getParcelableArrayListExtra(GalleryMainActivity.KEY_IMAGE_MODELS_EXTRA));
        setPosition(getIntent().getIntExtra(GalleryMainActivity.KEY_IMAGE_MODELS_EXTRA_POS, 0));

        setPagerAdapter(new GalleryDetailPagerAdapter(getSupportFragmentManager(), getData()));
        final ViewPager viewPager = getViewPager();
        viewPager.setAdapter(getPagerAdapter());
        viewPager.setCurrentItem(getPosition());
        // The listener is added after setCurrentItem, so the initial page never reaches
        // onPageSelected; the onPageChanged call at the end of onCreate fills the indicator and
        // caption for it instead.
        viewPager.addOnPageChangeListener(this);

        // Overlay views are found by id and may be absent from the layout, hence each null check.
        final WebView bottomWebView = getOverlayBottomWebView();
        if (bottomWebView != null) {
            configureOverlayWebView(bottomWebView);
        }

        final View topOverlay = getTopOverlayLayout();
        if (topOverlay != null) {
            topOverlay.setAlpha(getOverlayMaxAlpha());
        }

        final View bottomOverlay = getBottomOverlayLayout();
        if (bottomOverlay != null) {
            bottomOverlay.setAlpha(getOverlayMaxAlpha());
        }

        onPageChanged();
    }

    // Collapsed pixel height of the bottom overlay, recorded on the first expand; null means it
    // was never expanded and counts as collapsed.
    protected Integer savedBottomOverlayHeight;

    public Integer getSavedBottomOverlayHeight() { return savedBottomOverlayHeight; }

    public boolean hasSavedBottomOverlayHeight() { return savedBottomOverlayHeight != null; }

    public void setSavedBottomOverlayHeight(Integer savedBottomOverlayHeight) { this.savedBottomOverlayHeight = savedBottomOverlayHeight; }

    protected FrameLayout getTopOverlayLayout() {
        return getWindow().findViewById(R.id.gallery_overlay_layout_top);
    }

    protected FrameLayout getBottomOverlayLayout() {
        return getWindow().findViewById(R.id.gallery_overlay_layout_bottom);
    }

    // Same view id as getOverlayBottomWebView, typed as NonScrollingWebView so setScrollEnabled
    // can be called.
    protected NonScrollingWebView getBottomOverlayWebView() {
        return getWindow().findViewById(R.id.gallery_bottom_webview);
    }

    protected TextView getOverlayTopTextView() {
        return getWindow().findViewById(R.id.gallery_top_textview);
    }

    protected WebView getOverlayBottomWebView() {
        return getWindow().findViewById(R.id.gallery_bottom_webview);
    }

    protected int getOverlayBottomExpandedHeightDp() {
        return getResources().getInteger(R.integer.overlay_bottom_expanded_height_dp);
    }

    protected long getOverlayAnimationDurationMs() {
        return getResources().getInteger(R.integer.overlay_animation_duration_ms);
    }

    //--------------
    // Spinner
    //--------------

    protected ProgressBar getSpinner() {
        return getWindow().findViewById(R.id.gallery_spinner);
    }

    // At most one timer is held: setSpinnerUpdateTimer cancels the previous timer before replacing
    // it, so passing null just stops polling.
    protected Timer spinnerUpdateTimer;

    public long getSpinnerCheckIntervalMs() {
        return getResources().getInteger(R.integer.gallery_spinner_check_interval_ms);
    }

    public long getGalleryOverlayAnimationDurationMs() {
        return getResources().getInteger(R.integer.overlay_animation_duration_ms);
    }

    protected Timer getSpinnerUpdateTimer() {
        return spinnerUpdateTimer;
    }

    protected void setSpinnerUpdateTimer(Timer spinnerUpdateTimer) {
        if (getSpinnerUpdateTimer() != null) getSpinnerUpdateTimer().cancel();
        this.spinnerUpdateTimer = spinnerUpdateTimer;
    }

    //--------------
    // Pager
    //--------------

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override public void onPageScrollStateChanged(int state) { }

    //-------------------------

    protected float getOverlayMaxAlpha() {
        // The resource holds a percentage, so a value of 80 becomes alpha 0.8.
        return getResources().getInteger(R.integer.overlay_bottom_alpha_max_percent) / 100f;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume resets both overlays to the maximum alpha.
        showOverlay();

        // The caption may scroll only while the overlay is expanded.
        if (isBottomOverlayCollapsed()) {
            getBottomOverlayWebView().setScrollEnabled(false);
        }

        // Started here and stopped in onPause, so no timer runs in the background and repeated
        // resumes never stack timers.
        startSpinnerUpdateTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSpinnerUpdateTimer();
    }

    // Collapsed unless a height was saved and the current layout height still equals it. With 120
    // px saved: a height of 120 px counts as collapsed, and after expanding to 400 px it counts as
    // expanded. Unboxing the saved Integer is reached only after hasSavedBottomOverlayHeight has
    // ruled out null.
    protected boolean isBottomOverlayCollapsed() {
        boolean result = true;

        if (!hasSavedBottomOverlayHeight()) return result;

        final FrameLayout bottomOverlayLayout = getBottomOverlayLayout();
        if (bottomOverlayLayout == null) return result;

        final ViewGroup.LayoutParams bottomLayoutParams = bottomOverlayLayout.getLayoutParams();
        result = bottomLayoutParams.height == getSavedBottomOverlayHeight();

        return result;
    }

    protected void showOverlay() {
        final View topOverlay = getTopOverlayLayout();
        if (topOverlay != null) {
            topOverlay.setAlpha(getOverlayMaxAlpha());
        }

        final View bottomOverlay = getBottomOverlayLayout();
        if (bottomOverlay != null) {
            bottomOverlay.setAlpha(getOverlayMaxAlpha());
        }
    }

    // Any alpha above 0 counts as visible, so an overlay partway through fading out still counts
    // as shown.
    protected boolean isOverlayVisible() {
        final View topOverlay = getTopOverlayLayout();

        if (topOverlay != null) {
            // The top alpha takes precedence over the bottom alpha
            return topOverlay.getAlpha() > 0;
        }

        final View bottomOverlay = getBottomOverlayLayout();
        return (bottomOverlay != null) && (bottomOverlay.getAlpha() > 0);
    }

    // Cascading hide/show on tap
    protected void animateHideShowOverlay(long durationMs) {
        if (isOverlayVisible()) {
            final View topOverlay = getTopOverlayLayout();
            if (topOverlay != null) {
                topOverlay.animate().setDuration(durationMs).alpha(0f);
            }

            final View bottomOverlay = getBottomOverlayLayout();
            if (bottomOverlay != null) {
                bottomOverlay.animate().setDuration(durationMs).alpha(0f);
            }

        } else {
            final View topOverlay = getTopOverlayLayout();
            if (topOverlay != null) {
                topOverlay.animate().setDuration(durationMs).alpha(getOverlayMaxAlpha());
            }

            final View bottomOverlay = getBottomOverlayLayout();
            if (bottomOverlay != null) {
                bottomOverlay.animate().setDuration(durationMs).alpha(getOverlayMaxAlpha());
            }
        }
    }

    // Runs once from onCreate and then from every onPageSelected.
    protected void onPageChanged() {
        updateOverlayPageIndicator();
        updateOverlayCaptionWebView();
    }

    public void updateOverlayPageIndicator() {
        final TextView topOverlayTextView = getOverlayTopTextView();

        if (topOverlayTextView != null) {
            setOverlayPageIndicatorForTextView(topOverlayTextView);
        }
    }

    public void setOverlayPageIndicatorForTextView(TextView topOverlayTextView) {
        // ViewPager items are zero-based, so item 2 of 5 pages shows "3 / 5"; Locale.ROOT keeps
        // the digits independent of the device locale.
        int position = getViewPager().getCurrentItem() + 1;
        // The fade splits the overlay duration into thirds: with 300 ms the text fades out over
        // 100 ms and back in over 200 ms.
        int count = getPagerAdapter().getCount();

        // Outro
        topOverlayTextView.animate().setDuration(getOverlayAnimationDurationMs() / 3).alpha(0f);

        // Change text
        topOverlayTextView.setText(String.format(Locale.ROOT, "%d / %d", position, count));

        // Intro
        topOverlayTextView.animate().setDuration(getOverlayAnimationDurationMs() * 2 / 3).alpha(1f);
    }

    protected void updateOverlayCaptionWebView() {
        final WebView bottomOverlayWebView = getOverlayBottomWebView();

        if (bottomOverlayWebView != null) {
            final int currentPosition = getViewPager().getCurrentItem();

            // An index outside the adapter range, as with an empty list, blanks the web view. A
            // null caption leaves the previous page's caption in place, though the scroll position
            // is still reset.
            if ((currentPosition >= 0) && (currentPosition < getPagerAdapter().getCount())) {
                final ParcelableImageModel parcelableImageModel = getData().get(currentPosition);
                final Image image = parcelableImageModel.getImage();
                final String htmlData = image.getCaptionHtml();
                // The base URL lets relative links and images in the caption HTML resolve.
                final String baseUrl = image.getBaseUrlString();

                if (htmlData != null) {
                    bottomOverlayWebView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", null, null);
                }

                // Revert any scrolling
                bottomOverlayWebView.scrollTo(0, 0);

            } else {
                // No image at all, blank the view
                bottomOverlayWebView.loadUrl("about:blank");
            }
        }
    }

    // Called once from onCreate. The client is built with the default ApplicationCredentials, and
    // network and image loads are allowed so captions can load remote content. The single-tap
    // detector turns a tap on the caption into animateCollapseExpandBottomOverlay.
    public void configureOverlayWebView(WebView bottomOverlayWebView) {
        bottomOverlayWebView.setWebViewClient(new WebViewClientUsingApplicationCredentials(ApplicationCredentials.getDefaultInstance()));

        bottomOverlayWebView.getSettings().setBlockNetworkLoads(false);
        bottomOverlayWebView.getSettings().setBlockNetworkImage(false);

        bottomOverlayWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Cosmetics
        bottomOverlayWebView.setVerticalScrollBarEnabled(true);
        bottomOverlayWebView.setHorizontalScrollBarEnabled(false);

        // Intercept touches
        bottomOverlayWebView.setOnTouchListener(new PluggableSingleTapDetector(this, this::animateCollapseExpandBottomOverlay));
    }

    // Cascading collapse/expand of bottom overlay
    protected void animateCollapseExpandBottomOverlay() {
        // Works on the LayoutParams object the layout already holds; the bottom overlay and its
        // web view are expected to exist here.
        final FrameLayout bottomOverlayLayout = getBottomOverlayLayout();
        final ViewGroup.LayoutParams originalLayoutParams = bottomOverlayLayout.getLayoutParams();
        final int current = originalLayoutParams.height;

        final NonScrollingWebView webView = getBottomOverlayWebView();

        final int destination;

        if (isBottomOverlayCollapsed()) {
            // On expand, the current height is stored so the next tap can return to it. The
            // expanded height is given in dp and converted to pixels: 200 dp at density 2.0
            // becomes 400 px.
            setSavedBottomOverlayHeight(originalLayoutParams.height);
            destination = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getOverlayBottomExpandedHeightDp(), getResources().getDisplayMetrics()));

            webView.setScrollEnabled(true);

        } else {
            destination = getSavedBottomOverlayHeight();

            webView.setScrollEnabled(false);
        }

        // Each frame writes the new height into the shared params and reapplies them, because
        // setLayoutParams is what requests a new layout.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(current, destination);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(getOverlayAnimationDurationMs());
        valueAnimator.addUpdateListener(animation -> {
            originalLayoutParams.height = (int) animation.getAnimatedValue();
            bottomOverlayLayout.setLayoutParams(originalLayoutParams);

            // Revert any scrolling
            webView.scrollTo(0, 0);
        });

        valueAnimator.start();
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged();
    }

    protected void startSpinnerUpdateTimer() {
        // The TimerTask runs on the timer's own thread and only passes updateSpinner to
        // DispatchMain.run rather than touching views itself; the first check comes after one full
        // interval.
        final Runnable dispatchMain = this::updateSpinner;

        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                DispatchMain.run(dispatchMain);
            }
        }, getSpinnerCheckIntervalMs(), getSpinnerCheckIntervalMs());

        setSpinnerUpdateTimer(timer);
    }

    protected boolean shouldShowSpinner() {
        // FragmentPagerAdapter keeps neighbouring pages alive, so several GalleryDetailFragments
        // may exist. Only a visible one whose position matches the current item decides, through
        // the loading flag its Glide target sets.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && (fragment instanceof GalleryDetailFragment)) {
                final GalleryDetailFragment frag = (GalleryDetailFragment) fragment;
                if ((getViewPager().getCurrentItem() == frag.getPosition()) && frag.isResourceLoading()) return true;
            }
        }
        return false;
    }

    protected void stopSpinnerUpdateTimer() {
        setSpinnerUpdateTimer(null);
    }

    protected void updateSpinner() {
        if (shouldShowSpinner()) {
            showSpinner();
        } else {
            hideSpinner();
        }
    }

    // The visibility checks make repeated timer ticks do nothing once the spinner is already in
    // the wanted state, instead of restarting the fade every interval.
    protected void showSpinner() {
        final ProgressBar spinner = getSpinner();
        if (spinner != null) {
            if (spinner.getVisibility() != View.VISIBLE) {
                spinner.setVisibility(View.VISIBLE);
                spinner.animate().setDuration(getGalleryOverlayAnimationDurationMs()).alpha(1f);
            }
        }
    }

    protected void hideSpinner() {
        final ProgressBar spinner = getSpinner();
        if (spinner != null) {
            if (spinner.getVisibility() != View.GONE) {
                spinner.animate().setDuration(getGalleryOverlayAnimationDurationMs()).alpha(0f);
                spinner.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------
    // Saved State
    //---------------------------

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Alpha is stored only for overlays present in the layout.
        final View topOverlay = getTopOverlayLayout();
        if (topOverlay != null) {
            outBundle.putFloat(KEY_SAVED_OVERLAY_ALPHA_TOP, topOverlay.getAlpha());
        }

        final View bottomOverlay = getBottomOverlayLayout();
        if (bottomOverlay != null) {
            outBundle.putFloat(KEY_SAVED_OVERLAY_ALPHA_BOTTOM, bottomOverlay.getAlpha());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getFloat returns 0 for a missing key, so an overlay whose alpha was not saved
        // fades out to invisible here.
        super.onRestoreInstanceState(savedInstanceState);

        final View topOverlay = getTopOverlayLayout();
        if (topOverlay != null) {
            topOverlay.animate().setDuration(getOverlayAnimationDurationMs()).alpha(savedInstanceState.getFloat(KEY_SAVED_OVERLAY_ALPHA_TOP));
        }

        final View bottomOverlay = getBottomOverlayLayout();
        if (bottomOverlay != null) {
            bottomOverlay.animate().setDuration(getOverlayAnimationDurationMs()).alpha(savedInstanceState.getFloat(KEY_SAVED_OVERLAY_ALPHA_BOTTOM));
        }
    }

}
