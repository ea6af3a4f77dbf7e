/*
 * Turns raw touch events on a view into one abstract onDoubleTap callback. The constructor builds
 * a GestureDetector whose inner listener forwards double taps to the outer object. onTouch returns
 * the detector's verdict, which decides whether the view treats the event as consumed.
 */
package de.welrilin.dpamobil.uiwidgets.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnDoubleTapListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public OnDoubleTapListener(Context context) {
        this.gestureDetector = new GestureDetector( context, new GestureListener( ) );
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return getGestureDetector( ).onTouchEvent( motionEvent );
    }

    public abstract void onDoubleTap( MotionEvent e );

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap( MotionEvent e ) {
            OnDoubleTapListener.this.onDoubleTap( e );
            // The subclass callback runs first. Then the default result of the superclass is
            // returned.
            return super.onDoubleTap( e );
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
