/*
 * A ProgressBar that follows an AbstractLoadable through a PluggableObserver. Each time the
 * observer's callback fires, the bar shows while the loadable has no content and becomes GONE once
 * it has content.
 */
package de.welrilin.dpamobil.uiwidgets.progressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import de.welrilin.domain.loadable.AbstractLoadable;
import de.welrilin.dpamobil.uiwidgets.helpers.PluggableObserver;

public class ProgressBarObservingLoadable extends ProgressBar {

    protected PluggableObserver<AbstractLoadable> observer = new PluggableObserver<>(() -> {
        if (getContext() != null) {
            updateForLoadable();
        }
    });

    public ProgressBarObservingLoadable(Context context) {
        super(context);
    }

    public ProgressBarObservingLoadable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarObservingLoadable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected PluggableObserver<AbstractLoadable> getObserver() {
        return observer;
    }

    public AbstractLoadable getLoadable() {
        return getObserver().getObservable();
    }

    public void setLoadable(AbstractLoadable loadable) {
        getObserver().setObservable(loadable);
    }

    public boolean hasLoadable() {
        return getLoadable() != null;
    }

    protected void updateForLoadable() {
        // With no loadable set, the visibility is left as it is.
        if (!hasLoadable()) {
            return;
        }

        // For example, a loadable that reports content hides the bar, and one that reports none
        // shows it.
        if (getLoadable().hasContent()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }
}
