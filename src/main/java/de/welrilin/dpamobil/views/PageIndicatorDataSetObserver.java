package de.welrilin.dpamobil.views;

import android.database.DataSetObserver;
import android.os.Handler;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observer for {@link PageIndicatorView} indicators.
 *
 */
public class PageIndicatorDataSetObserver extends DataSetObserver implements ViewPager.OnPageChangeListener {
    /**
     * The logger.
     */
    protected static Logger log = LoggerFactory.getLogger(PageIndicatorDataSetObserver.class);

    /**
     * The {@link PageIndicatorView} that is observed.
     */
    protected final PageIndicatorView indicatorView;

    /**
     * A reference to the {@link ViewPager} we are currently observing.
     */
    protected ViewPager viewPager;

    /**
     * Creates a new {@link PageIndicatorDataSetObserver} for the given {@link PageIndicatorView}.
     *
     * @param indicatorView The {@link PageIndicatorView} to use/observe.
     */
    public PageIndicatorDataSetObserver(final PageIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
    }

    /**
     * {@link #viewPager} getter.
     *
     * @return The {@link ViewPager} that we are currently observing.
     */
    public ViewPager getViewPager() {
        return this.viewPager;
    }

    /**
     * {@link #viewPager} setter.
     *
     * @param viewPager The {@link ViewPager} that we are to observe.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Null is rejected before the old pager is touched, so the existing registration stays
        // intact.
        Objects.requireNonNull(viewPager);

        // Detach from the previous pager and adapter so they no longer drive this indicator.
        if (null != this.viewPager) {
            this.viewPager.removeOnPageChangeListener(this);
            PagerAdapter oldAdapter = this.viewPager.getAdapter();
            if (null != oldAdapter) {
                oldAdapter.unregisterDataSetObserver(this);
            }
        }

        this.viewPager = viewPager;

        // If an exception is thrown here, then the viewPager has no adapter.
        this.viewPager.getAdapter().registerDataSetObserver(this);
        this.viewPager.addOnPageChangeListener(this);
        // Updates synchronously, so the indicator matches the pager as soon as it is attached.
        handleChange(false);
    }

    /**
     * {@link #indicatorView} getter.
     *
     * @return The {@link PageIndicatorView} that we are observing.
     */
    public PageIndicatorView getIndicatorView() {
        return indicatorView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged() {
        super.onChanged();
        // Updates triggered by adapter notifications are posted rather than applied inside the
        // notification.
        handleChange(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInvalidated() {
        super.onInvalidated();
        handleChange(true);
    }

    /**
     * Returns the adapter currently used by the given {@link ViewPager}.
     *
     * @return The adapter currently used by the given {@link ViewPager}.
     */
    protected PagerAdapter getAdapter() {
        ViewPager viewPager = getViewPager();
        if (null != viewPager) {
            return viewPager.getAdapter();
        }

        // Null until setViewPager has been called.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrollStateChanged(final int state) {
        // Nothing to do here.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Nothing to do here.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(final int position) {
        handleChange(true);
    }

    /**
     * Synchronizes everything.
     *
     * @param invokeOnIdle Determines if the update is posted to a {@link Handler} instead of being run immediately.
     */
    protected void handleChange(final boolean invokeOnIdle) {
        final PageIndicatorView indicatorView = getIndicatorView();
        final PagerAdapter adapter = getAdapter();

        // Needed to ensure that everything is always in closure.
        final int pages = null == adapter ? 0 : adapter.getCount();
        // Captured before any posting, so a deferred update shows the state at the time of the
        // change. With no adapter, both values are 0 and no dots are drawn.
        final int current = null == adapter ? 0 : getViewPager().getCurrentItem();

        final Runnable runnable = () -> {
            if (adapter == null) {
                log.debug("No adapter set");
            }
            log.debug("#setting #number of #pages to {}.", pages);
            log.debug("#setting #current #page to {}.", current);
            indicatorView.setNumberOfPages(pages);
            indicatorView.setCurrentPage(current);
        };

        if (invokeOnIdle) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one. The update runs after the current message finishes.
            new Handler().post(runnable);
        } else {
            runnable.run();
        }
    }
}
