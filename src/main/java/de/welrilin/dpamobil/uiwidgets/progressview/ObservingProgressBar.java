/*
 * A ProgressBar that observes one java.util.Observable and sets its visibility from the
 * notification argument. The argument is looked up in three aspect sets in the order gone,
 * visible, invisible, and the first set that contains it decides the new visibility. setObservable
 * unregisters from the previous Observable before registering with the new one, so only the
 * current source is followed. Visibility changes fade over the default animation duration.
 * Notifications from another Observable, or with an argument found in no set, are only logged.
 */
package de.welrilin.dpamobil.uiwidgets.progressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import de.welrilin.dpamobil.gallery.R;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservingProgressBar extends ProgressBar implements Observer {

	protected static final Logger log = LoggerFactory.getLogger(ObservingProgressBar.class);

	protected Observable observable = null;

	/**
	 * Hash sets, so aspects are matched by equals and hashCode.
	 */
	protected final Set<Object> invisibleAspects = new HashSet<>();

	protected final Set<Object> visibleAspects = new HashSet<>();

	protected final Set<Object> goneAspects = new HashSet<>();

	public ObservingProgressBar(Context context) {
		super(context);
	}

	public ObservingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected Observable getObservable() {
		return observable;
	}

	public void setObservable(Observable observable) {

		if (getObservable() != null) {
			getObservable().deleteObserver(this);
		}

		this.observable = observable;

		if (getObservable() != null) {
			getObservable().addObserver(this);
		}
	}

	protected void updateVisibility(int visibility) {
		// Compares against getVisibility, which during a fade-out keeps its old value until the
		// end action runs.
		if (visibility != getVisibility()) {

			int durationMs = getResources().getInteger(R.integer.default_animation_duration_ms);

			if (visibility == View.VISIBLE) {
				setVisibility(visibility);
				// The view is made visible first so that the alpha fade-in can be seen.
				animate().setDuration(durationMs).alpha(1);
			} else {
				// Hidden once the fade-out has ended.
				animate().setDuration(durationMs).alpha(0).withEndAction(() -> setVisibility(visibility));
			}

		}
	}

	public void addGoneAspect(Object o) {
		// Adding the same aspect twice has no effect. An aspect that is also in another set counts
		// as gone, because update checks the gone set first.
		goneAspects.add(o);
	}

	public void resetAspects() {
		invisibleAspects.clear();
		visibleAspects.clear();
		goneAspects.clear();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Identity check, so a notification from any Observable other than the current one is
		// ignored.
		if (observable == getObservable()) {

			if (goneAspects.contains(data)) {

				updateVisibility(View.GONE);

			} else if (visibleAspects.contains(data)) {

				updateVisibility(View.VISIBLE);

			} else if (invisibleAspects.contains(data)) {

				updateVisibility(View.INVISIBLE);

			} else {
				log.debug("#update fell through");
			}
		} else {
			log.debug("#update fell through");
		}
	}

}
