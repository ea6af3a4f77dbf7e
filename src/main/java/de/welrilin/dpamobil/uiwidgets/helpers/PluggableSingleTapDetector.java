/*
 * Runs a given Runnable on the activity's UI thread when a single tap is confirmed, meaning a tap
 * not followed by a second tap within the double-tap timeout. The class acts as its own gesture
 * and double-tap listener so the GestureDetector can tell single taps from double taps. All other
 * gesture callbacks do nothing.
 */
package de.welrilin.dpamobil.uiwidgets.helpers;

import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluggableSingleTapDetector implements View.OnTouchListener,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    protected static final Logger log = LoggerFactory.getLogger( PluggableSingleTapDetector.class );

    protected final Activity activity;
    protected final Runnable runnable;

    protected final GestureDetector gestureDetector;

    public PluggableSingleTapDetector(final Activity activity, final Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;

        // new Handler() binds to the looper of the constructing thread, so the constructor must
        // run on a thread with a Looper, such as the UI thread. The detector posts its delayed tap
        // messages to this handler.
        this.gestureDetector = new GestureDetector( getActivity( ), this, new Handler( ) );
        // The detector calls onSingleTapConfirmed only on a registered double-tap listener, so
        // without this line the Runnable would never run.
        getGestureDetector( ).setOnDoubleTapListener( this );
    }

    protected GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected Runnable getRunnable() {
        return runnable;
    }

    @Override
    public boolean onSingleTapConfirmed( MotionEvent e ) {
        log.debug( "#single #tap detected." );
        getActivity( ).runOnUiThread( getRunnable( ) );
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        getGestureDetector().onTouchEvent(motionEvent);
        // Every event is fed to the detector, but false is returned so the view's own touch
        // handling still runs.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap triggers nothing, and because it is a double tap the single-tap
        // confirmation, and with it the Runnable, does not follow.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
