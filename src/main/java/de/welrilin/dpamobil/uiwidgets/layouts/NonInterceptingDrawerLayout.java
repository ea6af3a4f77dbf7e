/*
 * A DrawerLayout that stops intercepting touch events while the drawer at a configurable gravity
 * is open, leaving those touches to child views. Key down and key up events still go through the
 * base handling but are always reported as unconsumed.
 */
package de.welrilin.dpamobil.uiwidgets.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class NonInterceptingDrawerLayout extends DrawerLayout {

	/**
	 * Default meaning that no intercept gravity has been set.
	 */
	static final int GRAVITY_UNDEFINED = Integer.MAX_VALUE;

	protected int interceptGravity = GRAVITY_UNDEFINED;

	public NonInterceptingDrawerLayout(Context context) {
		super(context);
	}

	public NonInterceptingDrawerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NonInterceptingDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public int getInterceptGravity() {
		return interceptGravity;
	}

	public void setInterceptGravity(int interceptGravity) {
		this.interceptGravity = interceptGravity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The base method still runs first, so DrawerLayout sees every event even when its answer
		// is overridden.
		boolean intercept = super.onInterceptTouchEvent(ev);

		if (isDrawerOpen(getInterceptGravity())) {
			intercept = false;
		}

		return intercept;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Base handling such as closing a drawer on back still happens, but returning false leaves
		// the event unconsumed for other handlers.
		super.onKeyUp(keyCode, event);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		return false;
	}
}
