/*
 * An emphasis text view that pins its text to the top. init turns off font padding and adds TOP
 * gravity. onDraw then shifts the canvas up by an extra offset before drawing the text layout. The
 * offset comes from the additionalNegativePadding attribute and defaults to 3 pixels.
 */
package de.welrilin.dpamobil.uiwidgets.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import de.welrilin.dpamobil.gallery.R;

public class TopAlignedEmphasisTextView extends EmphasisTextView {

	protected static final float DEFAULT_ADDITIONAL_NEGATIVE_PADDING = 3;

	protected int additionalNegativePadding = (int) DEFAULT_ADDITIONAL_NEGATIVE_PADDING;

	public TopAlignedEmphasisTextView(Context context) {
		super(context);
		// Without attributes the shift stays at the default of 3 pixels.
		init();
	}

	public TopAlignedEmphasisTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopAlignedEmphasisTextView, 0, 0);
		try {
			// getDimension returns pixels and the cast truncates them, so 2.7px becomes 2. The
			// default of 3 is used as raw pixels, not scaled by density.
			setAdditionalNegativePadding((int) a.getDimension(R.styleable.TopAlignedEmphasisTextView_additionalNegativePadding, DEFAULT_ADDITIONAL_NEGATIVE_PADDING));
		} finally {
			a.recycle();
		}
	}

	protected int getAdditionalNegativePadding() {
		return additionalNegativePadding;
	}

	protected void setAdditionalNegativePadding(int padding) {
		this.additionalNegativePadding = padding;
	}

	public TopAlignedEmphasisTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	protected void init() {
        setIncludeFontPadding(false);
		setGravity(getGravity() | Gravity.TOP);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Only the text layout is drawn and super.onDraw is not called. save and restore keep the
		// upward translation from reaching later drawing.
		canvas.save();
		canvas.translate(0, -getAdditionalNegativePadding());
		if (getLayout() != null) {
			getLayout().draw(canvas);
		}
		canvas.restore();
	}
}
