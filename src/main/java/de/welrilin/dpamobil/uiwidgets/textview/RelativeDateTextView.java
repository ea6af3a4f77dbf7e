/*
 * Shows a date relative to the current time and rewrites it on every minute tick from the
 * application's ObservableMinuteTick. The tick is handed to a PluggableObserver field that is
 * created with the view. setDate stores the date and renders it at once, and a null date shows
 * empty text.
 */
package de.welrilin.dpamobil.uiwidgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.broadcastreceivers.ObservableMinuteTick;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserver;
import de.welrilin.dpamobil.util.RelativeDateFormatter;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelativeDateTextView extends AppCompatTextView {

	protected static final Logger log = LoggerFactory.getLogger(RelativeDateTextView.class);

	protected Date date;

	/**
	 * Built during field initialization, so DPAMobileApplication.getInstance() must already be
	 * available whenever this view is created, including during layout inflation.
	 */
	protected final PluggableObserver<ObservableMinuteTick> observer = new PluggableObserver<>(DPAMobileApplication.getInstance().getMinuteTick(), () -> {
        if (getContext() != null) {
            log.debug("relative date: #minute #tick received. Updating.");
            updateTextContent();
        }
    });

	protected RelativeDateFormatter formatter = new RelativeDateFormatter();

	public RelativeDateTextView(Context context) {
		super(context);
	}

	public RelativeDateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeDateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RelativeDateFormatter getRelativeDateFormatter() {
		return formatter;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		updateTextContent();
	}

	public void updateTextContent() {
		if (getDate() == null) {
			setText("");
		} else {
			// The reference time is taken fresh on each call, so the same date reads differently
			// after later ticks.
			setText(getRelativeDateFormatter().formatDate(getDate(), new Date()));
		}
	}
}
