/*
 * Adds an urgent flag to the checkable layout. While the flag is set, draw fills the clip bounds
 * with the urgency color before the layout itself is drawn. The color comes from the urgencyColor
 * styled attribute and defaults to transparent. The fill Paint is built lazily and discarded
 * whenever the color changes. beUrgent and beStandard only flip the flag and request no redraw, so
 * a caller must invalidate the view to see the change.
 */
package de.welrilin.dpamobil.uiwidgets.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import de.welrilin.dpamobil.gallery.R;

public class CheckableRelativeLayoutWithUrgency extends CheckableRelativeLayout {

	protected Paint urgencyPaint;
	protected boolean urgent = false;
	protected int urgencyColor = Color.TRANSPARENT;

	/**
	 * Reads no attributes, so the urgency color stays transparent.
	 */
	public CheckableRelativeLayoutWithUrgency(Context context) {
		super(context);
	}

	public CheckableRelativeLayoutWithUrgency(Context context, AttributeSet attribs) {
		this(context, attribs, 0);
	}

	public CheckableRelativeLayoutWithUrgency(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);

		// Only the urgencyColor attribute is read, with no default style. The TypedArray is
		// recycled in finally, so it is returned even if reading the color throws.
		TypedArray a = context.obtainStyledAttributes(attribs, R.styleable.CheckableRelativeLayoutWithUrgency, 0, 0);

		try {
			setUrgencyColor(a.getColor(R.styleable.CheckableRelativeLayoutWithUrgency_urgencyColor, Color.TRANSPARENT));
		} finally {
			a.recycle();
		}
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void beUrgent() {
		urgent = true;
	}

	public void beStandard() {
		urgent = false;
	}

	protected int getUrgencyColor() {
		return urgencyColor;
	}

	protected void setUrgencyColor(int urgencyColor) {
		this.urgencyColor = urgencyColor;
		// Dropping the cached paint makes getUrgencyPaint build a new one with this color on the
		// next draw.
		urgencyPaint = null;
	}

	protected Paint getUrgencyPaint() {
		if (urgencyPaint == null) {
			Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(getUrgencyColor());

			urgencyPaint = paint;
		}

		return urgencyPaint;
	}

	@Override
	public void draw(Canvas canvas) {
		if (isUrgent()) {
			// Drawn before super.draw, so the background and children paint over the fill. An
			// opaque background therefore hides the urgency color.
			canvas.drawRect(canvas.getClipBounds(), getUrgencyPaint());
		}

		super.draw(canvas);
	}

}
