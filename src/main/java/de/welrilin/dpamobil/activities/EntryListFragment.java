/*
 * Shows a Feed as a scrolling list through a FeedAdapter, with a footer spinner, paging once the
 * last row is on screen, and a control row that a double click on a section opens. Attaching picks
 * the host's Callbacks, subscribes to the app's selection broadcaster and starts a repeating timer
 * that refreshes the spinner and information text. onViewCreated then resolves the feed, builds
 * the adapter and starts loading. onDetach undoes the attach steps and drops the control row.
 * Clicks pass through SingleAndDoubleClickHandler, and feed changes reach title, menu, information
 * text and push tags through feedObserver.
 */
package de.welrilin.dpamobil.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.adapter.ControlRowItem;
import de.welrilin.dpamobil.adapter.FeedAdapter;
import de.welrilin.dpamobil.adapter.SectionItem;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserver;
import de.welrilin.dpamobil.urbanairship.PushTagsCollector;
import de.welrilin.dpamobil.util.Broadcaster;
import de.welrilin.dpamobil.util.DispatchMain;
import de.welrilin.dpamobil.util.DispatchOnce;

import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list fragment representing a list of Entries. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment may implement the {@link Callbacks}
 * interface.
 */
public class EntryListFragment extends ListFragment implements AbsListView.OnScrollListener, Observer {

    protected static final Logger log = LoggerFactory.getLogger(EntryListFragment.class);

    /**
     * Created on the first click and reused after that, so it keeps the list view and double-tap
     * timeout it was given on that first click.
     */
    protected SingleAndDoubleClickHandler clickHandler;

    /**
     * Pending auto-hide of the control row; replaced only through setControlRowUpdateTimer, which
     * cancels the previous one.
     */
    protected Timer controlRowUpdateTimer;
    /**
     * Repeating spinner and information-text refresh, started in onAttachContext and cancelled in
     * onDetach through setSpinnerUpdateTimer.
     */
    protected Timer spinnerUpdateTimer;

    /**
     * One token shared by every runnable that getCredentialsDialogRunnable returns, so the
     * DispatchOnce guard applies to all of them together rather than to each post.
     */
    protected DispatchOnce.Token credentialsOnce = new DispatchOnce.Token();

    /**
     * Takes the larger of the platform double-tap timeout and the app's resource value; if the
     * platform gave 300 ms and the resource 500 ms, the click handler would get 500.
     */
    public int getDoubleTapTimeout() {
        return Math.max(ViewConfiguration.getDoubleTapTimeout(),
                    getResources().getInteger(R.integer.controlrow_doubleclick_timeout_ms)
                );
    }

    /**
     * Period of the spinner timer; startSpinnerUpdateTimer also uses half of it as the delay
     * before the first tick.
     */
    public long getSpinnerCheckIntervalMs() {
        return getResources().getInteger(R.integer.spinner_check_interval_ms);
    }

    /**
     * Opens the credentials screen only when the host is an EntryListActivity at the root of its
     * task that has not yet started the dialog; requireActivity() throws if the fragment is
     * detached when the runnable runs.
     */
    protected Runnable getCredentialsDialogRunnable() {
        return () -> DispatchOnce.run(credentialsOnce, () -> {
            FragmentActivity fragmentActivity = requireActivity();
            if (fragmentActivity instanceof EntryListActivity)
                if (fragmentActivity.isTaskRoot())
                    if (!((EntryListActivity) fragmentActivity).didStartCredentialsDialog())
                        ((EntryListActivity) fragmentActivity).startCredentialsActivity();
        });
    }

    @Override
    public FeedAdapter getListAdapter() {
        // Throws NullPointerException until onViewCreated has set the FeedAdapter, so early
        // callers fail instead of receiving null.
        return Objects.requireNonNull((FeedAdapter) super.getListAdapter());
    }

    /**
     * Stands in before attach, after detach and for hosts without Callbacks; it only logs, and
     * each move callback reports false.
     */
    public static final Callbacks DoNothingCallbacks = new Callbacks() {

        @Override
        public void onEntrySelected(Entry entry) {
            log.debug("#Entry #selected, but #passive.");
        }

        @Override
        public void onSectionSelected(SectionItem sectionItem) {
            log.debug("#Section #selected, but #passive.");
        }

        @Override
        public boolean onSectionMoveDown(ControlRowItem item, int controlRowIndex) {
            log.debug("#Section #move down, but #passive.");
            return false;
        }

        @Override
        public boolean onSectionMoveUp(ControlRowItem item, int controlRowIndex) {
            log.debug("#Section #move up, but #passive.");
            return false;
        }

        @Override
        public boolean onSectionMoveTop(ControlRowItem item, int controlRowIndex) {
            log.debug("#Section #move top, but #passive.");
            return false;
        }

    };

    /**
     * Never null here: onAttachContext swaps in the host only when it implements Callbacks, and
     * onDetach puts DoNothingCallbacks back.
     */
    protected Callbacks callbacks = DoNothingCallbacks;

    protected void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    protected Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * The runnable refreshes title, information text, menu and push tags; setFeed points this
     * observer at the current feed, and getFeed reads the feed back from it.
     */
    protected PluggableObserver<Feed> feedObserver =
            new PluggableObserver<>(() -> {
                updateTitle();
                updateInformationText();
                updateMenu();
                updateUrbanAirshipPushTags();
            });

    protected PluggableObserver<Feed> getFeedObserver() {
        return feedObserver;
    }

    public Feed getFeed() {
        return getFeedObserver().getObservable();
    }

    protected void setFeed(Feed feed) {
        getFeedObserver().setObservable(feed);
    }

    /**
     * Implemented by the host activity; the instance current in onViewCreated is also handed to
     * FeedAdapter there.
     */
    public interface Callbacks {

        void onEntrySelected(Entry entry);

        void onSectionSelected(SectionItem sectionItem);

        boolean onSectionMoveDown(ControlRowItem item, int controlRowIndex);

        boolean onSectionMoveUp(ControlRowItem item, int controlRowIndex);

        boolean onSectionMoveTop(ControlRowItem item, int controlRowIndex);
    }

    public EntryListFragment() {
    }

    /**
     * ArgumentsResolver builds the bundle that FeedResolver reads in onViewCreated to choose the
     * feed.
     */
    protected Bundle argumentsToUse() {
        return new ArgumentsResolver().resolveBundle(this);
    }

    protected ProgressBar getSpinner() {
        // Without a view (e.g. on the back stack) there is no footer either.
        return getView() == null ? null : getListView().findViewById(R.id.footer_spinner);
    }

    protected Timer getSpinnerUpdateTimer() {
        return spinnerUpdateTimer;
    }

    /**
     * Cancels the running timer before storing the new one, so passing null just stops updates and
     * a second attach never leaves two timers firing.
     */
    protected void setSpinnerUpdateTimer(Timer spinnerUpdateTimer) {

        if (getSpinnerUpdateTimer() != null)
            getSpinnerUpdateTimer().cancel();

        this.spinnerUpdateTimer = spinnerUpdateTimer;

    }

    public Timer getControlRowUpdateTimer() {
        return controlRowUpdateTimer;
    }

    /**
     * Cancelling the old timer first means a new double click restarts the hide delay instead of
     * adding a second pending hide; null cancels without replacing.
     */
    public void setControlRowUpdateTimer(Timer controlRowUpdateTimer) {

        Timer timerCurrent = getControlRowUpdateTimer();
        if (timerCurrent != null)
            timerCurrent.cancel();

        this.controlRowUpdateTimer = controlRowUpdateTimer;

    }

    public EntryListActivity getEntryListActivity() {
        return (EntryListActivity) getActivity();
    }

    /**
     * Order matters: the feed is set before the adapter because FeedAdapter receives getFeed() and
     * the current callbacks when constructed, and loading starts last, once the adapter and the
     * footer spinner exist.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);

        DPAMobileApplication dpaMobileApplication = DPAMobileApplication.getInstance();
        ListView listView = getListView();

        listView.setOnScrollListener(this);
        listView.setFooterDividersEnabled(false); // remove dividers for list Footer Views
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        listView.setSmoothScrollbarEnabled(true);

        listView.setDivider(null);

        setFeed(new FeedResolver(argumentsToUse()).resolveFeedToUse());

        EntryListActivity mainFragmentActivity = (EntryListActivity) requireActivity();
        LayoutInflater inflater = mainFragmentActivity.getLayoutInflater();

        setListAdapter(new FeedAdapter(getFeed(),
                getCallbacks(),
                inflater,
                listView,
                dpaMobileApplication.getGalleryImageCache(),
                dpaMobileApplication.getIconImageCache(),
                dpaMobileApplication.getIconResolver()
        ));

        ActionBar ab = mainFragmentActivity.getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        @SuppressLint("InflateParams")
        View footerView = inflater.inflate(R.layout.listview_footer_spinner, null, false);
        // The footer holds the spinner that getSpinner finds by id inside the list view; it is
        // shown at once because the feed is about to load.
        getListView().addFooterView(footerView);
        showSpinner();

        updateTitle();
        hideInformationText();

        getFeed().ensureLoading();

    }

    /**
     * Both onAttach overloads lead to onAttachContext.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload does the work, so this overload runs onAttachContext
        // only on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            onAttachContext(activity);
    }

    /**
     * Starts the two things onDetach stops: selection observing and the spinner timer, whose first
     * tick comes half an interval later.
     */
    protected void onAttachContext(Context context) {

        if (context instanceof Callbacks)
            setCallbacks((Callbacks) context);

        // observers
        startObservingSelections();

        // updates
        startSpinnerUpdateTimer();

    }

    /**
     * Mirrors onAttachContext, and also drops any open control row together with its pending hide
     * timer.
     */
    @Override
    public void onDetach() {

        // observers
        stopObservingSelections();

        setCallbacks(DoNothingCallbacks);

        // updates
        stopSpinnerUpdateTimer();

        hideControlRow();

        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        if (clickHandler == null)
            clickHandler = new SingleAndDoubleClickHandler(listView, getDoubleTapTimeout());

        FragmentActivity fragmentActivity = requireActivity();

        // Hosts that are an AbstractFragmentActivity get the click through performContextClick
        // before the single or double click is decided.
        if (fragmentActivity instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) fragmentActivity).performContextClick(listView);

        // Both runnables are replaced on every click, so whichever one clickHandler runs uses the
        // latest click. They run after the double-tap timeout, when a page or a live update may
        // have moved the clicked entry, so they look up its position then.
        ItemWithUniqueId clicked = getListAdapter().getItem(position);
        clickHandler.setSingleClickRunnable(() -> onListItemSingleClick(currentPosition(clicked, position)));
        clickHandler.setDoubleClickRunnable(() -> onListItemDoubleClick(currentPosition(clicked, position)));

        clickHandler.clicked();

    }

    /**
     * The position of the clicked entry now, or the clicked position for other rows and for an entry
     * that is gone.
     */
    int currentPosition(ItemWithUniqueId clicked, int clickedPosition) {
        // Example: an entry clicked at 5, with two entries added above it before the timeout,
        // gives 7; a section at 3 keeps 3; an entry that findEntryPosition no longer finds (-1)
        // falls back to the clicked position.
        int position = clicked.isEntry() ? getFeed().findEntryPosition((Entry) clicked) : -1;
        return position == -1 ? clickedPosition : position;
    }

    /**
     * Entries go to the host and become the checked row, a click on the control row closes it,
     * sections go to the host, and other row types are only logged.
     */
    public void onListItemSingleClick(int position) {

        log.debug("User #clicked on position {}.", position);

        FeedAdapter adapter = getListAdapter();

        ItemWithUniqueId item = adapter.getItem(position);

        if (item.isEntry()) {

            Entry entry = (Entry) item;

            log.debug("Single #clicked on entry: {}", entry);

            getCallbacks().onEntrySelected(entry);

            // Scrolls nearby positions into view and marks the row checked, which shows only in
            // single choice mode.
            updateListSelection(position);

        } else if (item.isControlRow()) {

            log.debug("Single #clicked on control row.");

            hideControlRowWithAnimation();

        } else if (item.isSection()) {

            SectionItem sectionItem = (SectionItem) item;

            log.debug("Single #clicked on section: {}", item);

            getCallbacks().onSectionSelected(sectionItem);

        } else {

            log.warn("Unknown item type at position: {}", position);

        }

    }

    /**
     * A double click on a section opens the control row only in feeds sectioned by feeds and
     * starts the timer that closes it again; on entries it only logs.
     */
    public void onListItemDoubleClick(int position) {

        FeedAdapter adapter = getListAdapter();

        ItemWithUniqueId item = adapter.getItem(position);

        if (item.isControlRow()) {

            log.debug("Double #clicked on control row.");

            hideControlRowWithAnimation();

        } else if (item.isSection()) {

            log.debug("Double #clicked on section: {}.", item);

            if (getFeed().isSectionedByFeeds()) {

                // show control row
                adapter.setControlRowIndex(position);

                // Replacing the timer cancels any earlier auto-hide, so the delay counts from this
                // double click.
                scheduleHideControlRow();

            }

        } else if (item.isEntry()) {

            log.debug("Double #clicked on entry: {}.", item);

        } else {

            log.warn("Unknown item at position: {}", position);

        }

    }

    /**
     * Slides the control row out and removes it from the adapter once the animation duration has
     * passed, so it does not vanish mid-slide; without an activity it is removed at once.
     */
    protected void hideControlRowWithAnimation() {

        EntryListActivity activity = getEntryListActivity();

        if (activity == null) {
            hideControlRow();
            return;
        }

        int duration;

        Animation animation = AnimationUtils.loadAnimation(activity,
                android.R.anim.slide_out_right
        );

        animation.setDuration(duration = getResources().getInteger(
                R.integer.controlrow_animation_duration_ms
        ));

        // A control row scrolled off screen has no view, and is then removed without a slide.
        View controlRow = getListView().getChildAt(getListAdapter().getControlRowIndex() - getListView().getFirstVisiblePosition());
        // Child indexes count from the first visible row: control row 12 with row 9 first on
        // screen gives child 3.
        if (controlRow != null)
            controlRow.startAnimation(animation);

        // The delay equals the animation duration, so removal follows the end of the slide.
        new Handler().postDelayed(this::hideControlRow, duration);

    }

    /**
     * Clears the row from the adapter and cancels its pending auto-hide.
     */
    protected void hideControlRow() {
        getListAdapter().unsetControlRow();
        setControlRowUpdateTimer(null);
    }

    /**
     * Closes the control row after controlrow_hide_delay_ms unless it was closed or rescheduled
     * before then.
     */
    protected void scheduleHideControlRow() {

        long hideControlRowDelayMs =
                getResources().getInteger(R.integer.controlrow_hide_delay_ms);

        Timer timer = new Timer();

        timer.schedule(new TimerTask() {

                           @Override
                           public void run() {
                               // TimerTask.run executes on the Timer's own thread, so the view
                               // work is passed to DispatchMain; requireActivity() throws
                               // IllegalStateException on a detached fragment, which stops the
                               // hide there.
                               DispatchMain.run(() -> {
                                   requireActivity();
                                   hideControlRowWithAnimation();
                               });
                           }

                       },

                hideControlRowDelayMs);

        setControlRowUpdateTimer(timer);

    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Refresh is allowed only with a feed that is not already loading and while an activity is
     * attached.
     */
    public boolean isAllowingRefresh() {

        Feed feed = getFeed();

        return (feed != null && !feed.isLoading() && getEntryListActivity() != null);

    }

    /**
     * Paired with onAttachContext and onDetach, so a detached fragment stops receiving selection
     * changes.
     */
    protected void startObservingSelections() {
        DPAMobileApplication.getInstance()
                .getSelectionBroadcaster()
                    .addObserver(this);
    }

    protected void stopObservingSelections() {
        DPAMobileApplication.getInstance()
                .getSelectionBroadcaster()
                    .deleteObserver(this);
    }

    /**
     * Scroll state is not needed; paging works from onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // True once the last row, counted with the footer, is on screen: with 20 rows and 5
        // visible it holds from first visible 15, showing rows 15 to 19.
        if ((firstVisibleItem > (totalItemCount - visibleItemCount - 1))) {

            Feed feed = getFeed();

            // onScroll fires repeatedly, so !isLoading keeps to one page request at a time; the
            // empty-page check stops paging after more consecutive empty pages than the hint: with
            // a hint of 2 it goes on after 2 and stops after 3.
            if ((feed != null) &&
                    feed.hasNextPage() &&
                    (!feed.isLoading()) &&
                    (feed.getNumberOfTrailingEmptyPages() <= feed.getHintMaxEmptyNextHops())) {

                feed.ensureLoadingNextPage();

                showSpinner();

            }

        }

    }

    /**
     * Ticks first after half the check interval, then once per interval: with 1000 ms at 500,
     * 1500, 2500 ms. A tick that arrives after the fragment lost its activity does nothing.
     */
    protected void startSpinnerUpdateTimer() {

        Timer timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {

              @Override
              public void run() {
                  DispatchMain.run(() -> {
                      if (getActivity() != null) {
                          updateSpinner();
                          updateInformationText();
                      }
                  });
              }

          },

            (getSpinnerCheckIntervalMs() / 2),
            getSpinnerCheckIntervalMs()

        );

        setSpinnerUpdateTimer(timer);

    }

    protected boolean shouldShowSpinner() {

        Feed feed = getFeed();

        // The spinner stays while there is no feed, while it loads, and while it has no content
        // yet.
        return ((feed == null) || feed.isLoading() || (!feed.hasContent()));

    }

    protected void stopSpinnerUpdateTimer() {
        setSpinnerUpdateTimer(null);
    }

    protected void updateSpinner() {

        if (shouldShowSpinner())
            showSpinner();
        else
            hideSpinner();

    }

    protected void showSpinner() {

        // Do a null check first, the footer may not be present
        ProgressBar spinner = getSpinner();

        // Visibility is changed only when it differs, since this runs on every timer tick.
        if (spinner != null && spinner.getVisibility() != View.VISIBLE)
             spinner.setVisibility(View.VISIBLE);

    }

    protected void hideSpinner() {

        // Do a null check first, the footer may not be present
        ProgressBar spinner = getSpinner();

        if (spinner != null && spinner.getVisibility() != View.GONE)
            spinner.setVisibility(View.GONE);

    }

    /**
     * Rows strictly between the first and last visible rows stay put; edge rows and rows outside
     * need a scroll. With rows 10 to 20 visible the offset is 15, so targets from -4 to 35 are
     * smooth-scrolled to and farther ones are only checked.
     */
    protected void updateListSelection(int position) {

        ListView listView = getListView();

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        // must scroll list?
        if (!((position > firstVisible) && (position < lastVisible))) {

            // Magic hint-number: if the item is not more then 1.5 pages away, scroll to that
            int jumpOffset = (int) ((lastVisible - firstVisible) * 1.5);

            if (position <= lastVisible + jumpOffset && position > firstVisible - jumpOffset)
                listView.smoothScrollToPosition(position);

        }

        listView.setItemChecked(position, true);

    }

    /**
     * Checks the broadcast entry's row when this feed has it; anything else, including an entry
     * not found here, clears the checked row, and requestLayout redraws the rows without it.
     */
    protected void updateListSelection(Object object) {

        if ((object instanceof Entry)) {
            Entry entry = (Entry) object;
            int position = getFeed().findEntryPosition(entry); /* in Feed */
            if (position != -1) {
                updateListSelection(position);
                return;
            }
        }

        getListView().clearChoices();
        getListView().requestLayout();

    }

    /**
     * Only AbstractFeedFragmentActivity hosts have a feed title to refresh.
     */
    protected void updateTitle() {

        FragmentActivity activity = getActivity();

        if (activity instanceof AbstractFeedFragmentActivity)
            ((AbstractFeedFragmentActivity) activity).updateActionBarTitle();

    }

    /**
     * Makes the host rebuild its options menu for the feed's new state.
     */
    protected void updateMenu() {

        Activity activity =
                getActivity();

        if (activity != null)
            activity.invalidateOptionsMenu();

    }

    /**
     * Adds the feed's push tags to the shared collector; a missing feed and a null or empty tag
     * list are skipped.
     */
    protected void updateUrbanAirshipPushTags() {

        Feed feed = getFeed();

        if (feed == null)
            return;

        List<String> urbanAirshipPushTags = feed.getUAPushTags();

        if (urbanAirshipPushTags == null || urbanAirshipPushTags.isEmpty())
            return;

        PushTagsCollector.getDefaultInstance().addTags(urbanAirshipPushTags);

    }

    /**
     * Clears the text as well as hiding it, and does nothing when it is already gone;
     * requireActivity throws when detached, but both callers here reach it with an activity
     * present.
     */
    protected void hideInformationText() {

        FragmentActivity activity = requireActivity();

        if (activity instanceof EntryListActivity) {

            EntryListActivity entryListActivity =
                    (EntryListActivity) activity;

            TextView informationTextView =
                    entryListActivity.getInformationTextView();

            if (informationTextView != null && View.GONE != informationTextView.getVisibility()) {

                informationTextView.setVisibility(View.GONE);

                informationTextView.setText("");

            }

        }

    }

    /**
     * Runs on each spinner tick and each feed change. An empty search result wins over the login
     * hint; the login branch posts the credentials runnable on every pass, leaving credentialsOnce
     * and didStartCredentialsDialog to decide whether the screen opens.
     */
    protected void updateInformationText() {

        EntryListActivity activity =
                (EntryListActivity) getActivity();

        if (activity == null)
            return;

        TextView informationTextView =
                activity.getInformationTextView();

        if (informationTextView == null)
            return;

        if (getFeed().isEmptySearchResult()) {

            informationTextView.setVisibility(View.VISIBLE);

            informationTextView.setText(R.string.info_no_search_results);

        } else if (activity.shouldShowLoginHint()) {

            informationTextView.setVisibility(View.VISIBLE);

            informationTextView.setText(R.string.info_please_login);

            new Handler().post(getCredentialsDialogRunnable());

        } else
            hideInformationText();

    }

    @Override
    public String toString() {
        return super.toString() + " feed=\"" + getFeed() + "\"";
    }

    /**
     * Reacts only to the selection broadcaster's selection-changed aspect, and reads the payload
     * from getData() rather than from the data argument.
     */
    @Override
    public void update(Observable observable, Object data) {

        Broadcaster<Entry> selectionBroadcaster = DPAMobileApplication.getInstance()
                        .getSelectionBroadcaster();

        if (observable == selectionBroadcaster) {

            Broadcaster.BroadcastData broadcastData = selectionBroadcaster.getData();

            if (broadcastData.aspect == DPAMobileApplication.NOTIFICATION_SELECTION_CHANGED)
                    updateListSelection(broadcastData.getObject());

        }

    }

}
