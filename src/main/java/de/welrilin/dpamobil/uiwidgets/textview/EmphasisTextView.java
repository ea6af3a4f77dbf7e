/*
 * A text view that owns an Emphasis helper and takes its highlight color from the emphasisColor
 * styled attribute, yellow by default. setEmphasizedText shows strings with <em> markup as
 * highlighted text.
 */
package de.welrilin.dpamobil.uiwidgets.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.welrilin.dpamobil.gallery.R;

public class EmphasisTextView extends AppCompatTextView {

	protected Emphasis emphasis = new Emphasis();

	/**
	 * Reads no attributes, so the highlight color stays the Emphasis default of yellow.
	 */
	public EmphasisTextView(Context context) {
		super(context);
	}

	public EmphasisTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmphasisTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmphasisTextView, 0, 0);

		try {
			int emphasisColor = a.getColor(R.styleable.EmphasisTextView_emphasisColor, Color.YELLOW);
			getEmphasis().setEmphasisColor(emphasisColor);
		} finally {
			a.recycle();
		}
	}

	public Emphasis getEmphasis() {
		return emphasis;
	}

	public void setEmphasizedText(String text) {
		// Plain setText skips this conversion and would show the tags literally.
		setText(getEmphasis().createSpannedIfNeeded(text));
	}
}
