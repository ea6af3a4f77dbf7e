/*
 * Implements Checkable by storing the checked state in the view's activated state, so
 * activated-state selectors and drawables show whether the layout is checked. toggle inverts that
 * state through setChecked.
 */
package de.welrilin.dpamobil.uiwidgets.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	public CheckableRelativeLayout(Context context) {
		super(context);
	}
	
	public CheckableRelativeLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
	}
	
	public CheckableRelativeLayout(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
	}

	@Override
	public void setChecked(boolean isChecked) {
		if (isChecked != isActivated()) {
			setActivated(isChecked);
		}
	}
	
	@Override
	public boolean isChecked() {
		return isActivated();
	}
	
	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	

}
