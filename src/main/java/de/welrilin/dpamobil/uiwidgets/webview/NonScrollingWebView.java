/*
 * Extends WebView with a switch that, when off, swallows touch move events so the page cannot be
 * dragged while other touch actions still reach the WebView. The switch starts on, can be set from
 * layout XML in the three-argument constructor, and can be changed later through the setter.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import de.welrilin.dpamobil.gallery.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonScrollingWebView extends WebView {

    protected static final Logger log = LoggerFactory.getLogger(NonScrollingWebView.class);

    protected boolean scrollEnabled = true;

    @Deprecated
    public NonScrollingWebView(Context context) {
        super(context);
    }

    @Deprecated
    public NonScrollingWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Deprecated
    public NonScrollingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NonScrollingWebView, 0, 0);

        try {
            // The field's current value, true, is the default when the layout omits the attribute;
            // recycle sits in finally so the TypedArray is released even if reading fails.
            setScrollEnabled(a.getBoolean(R.styleable.NonScrollingWebView_scrollEnabled, isScrollEnabled()));
        } finally {
            a.recycle();
        }
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isScrollEnabled()) {
            return super.onTouchEvent(event);
        }

        // Only ACTION_MOVE is consumed, by returning true without calling super; down and up
        // events still go to the WebView so taps are handled.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            log.debug("#suppressed move #action to prevent #scrolling.");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
