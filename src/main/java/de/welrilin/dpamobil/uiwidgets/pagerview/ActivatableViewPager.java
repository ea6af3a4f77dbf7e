/*
 * A ViewPager whose paging can be switched off. While activated is false, both touch handling and
 * interception return false, so the pager neither scrolls nor takes touches away from its pages.
 */
package de.welrilin.dpamobil.uiwidgets.pagerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ActivatableViewPager extends ViewPager {

    /**
     * Kept as a separate field. setActivated does not call super, so the view's own activated
     * drawable state does not follow it.
     */
    protected boolean activated = true;

    public ActivatableViewPager(Context context) {
        super(context);
    }

    public ActivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isActivated()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isActivated()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

}
