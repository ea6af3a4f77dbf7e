/*
 * Base activity that passes a breadcrumb trail from one activity to the next and reuses a single
 * toast. startActivity writes this activity's inherited labels plus its own getBreadcrumbs into
 * the outgoing intent's extras. The started activity reads them back through ArgumentsResolver.
 * Each resume also asks the application to start its event source.
 */
package de.welrilin.dpamobil.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.util.Fix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sublayer class to provide fixes and features specific to DPA Mobile
 * 
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity {
	final static private Logger log = LoggerFactory.getLogger(AbstractFragmentActivity.class);

	/**
	 * Extras key built from this class's package name, under which the breadcrumb list travels
	 * between activities.
	 */
	final static protected String KEY_BREADCRUMB_LABELS = Objects.requireNonNull(AbstractFragmentActivity.class.getPackage()).getName() + ".KeyBreadcrumbLabels";

	protected Toast toast = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		log.debug("FragmentActivity #resumed: {}", this);
		
		DPAMobileApplication.getInstance().eventuallyStartEventSource();
	}

	public List<String> getInheritedBreadcrumbs() {
		// The resolved bundle is the intent's extras, or a new bundle, and may be cloned to add a
		// feed URL. The breadcrumb list read here is therefore the one the starting activity put
		// there.
		Bundle bundle = new ArgumentsResolver().resolveBundle(this);
		List<String> result = new ArrayList<String>();
		if (bundle != null) {
			List<String> inheritedBreadcrumbs = bundle.getStringArrayList(KEY_BREADCRUMB_LABELS);
			if (inheritedBreadcrumbs != null) {
				result.addAll(inheritedBreadcrumbs);
			}
		}
		return result;
	}

	public List<String> getBreadcrumbs() {
		// Subclasses override this to append their own labels. The base adds none, so by default
		// the trail is passed on unchanged.
		return Collections.emptyList();
	}

	public List<String> getAllBreadcrumbs() {
		List<String> result = new ArrayList<>();
		List<String> inherited = getInheritedBreadcrumbs();
		result.addAll(inherited);
		result.addAll(getBreadcrumbs());
		return result;
	}

	protected void setInheritedBreadcrumbs(Intent intent, List<String> breadcrumbs) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			bundle = new Bundle();
			intent.putExtras(bundle);
		}

		// Bundle stores string lists as ArrayList, so the labels are copied into one. Later
		// changes to the caller's list do not reach the intent.
		ArrayList<String> copiedList = new ArrayList<String>(breadcrumbs);
		bundle.putStringArrayList(KEY_BREADCRUMB_LABELS, copiedList);
		
		// Intent.getExtras returns a copy of the extras, so edits to bundle only reach the intent
		// when they are put back here.
		intent.putExtras(bundle);
	}

	@Override
	public void startActivity(Intent intent) {
		setInheritedBreadcrumbs(intent, getAllBreadcrumbs());
		super.startActivity(intent);
	}

	protected Toast getToast() {
		return toast;
	}
	
	protected void setToast(Toast toast) {
		this.toast = toast;
	}
	
	protected void showToast(int messageResId) {
		showToast(getResources().getString(messageResId));
	}

	protected void showToast(String message) {
		Toast t = getToast();
		if (t == null) {
			t = Toast.makeText(this, message, Toast.LENGTH_LONG);
			setToast(t);
			t.show();
		} else {
			// A stored toast whose view is null is not reused. A fresh one is made and stored
			// instead, so the message is still shown.
			View view = t.getView();
			if (view != null) {
				t.setText(message);
				t.show();
			} else {
				t = Toast.makeText(this, message, Toast.LENGTH_LONG);
				setToast(t);
				t.show();
			}
		}
	}
	
	protected void dropToast() {
		Toast toast = getToast();
		if (toast != null)
			toast.cancel();
		setToast(null);
	}
	
	public void performContextClick(View v) {
		Fix.contextClick(v);
	}
	
	public boolean isDisplayHomeButton() {
		return getResources().getBoolean(R.bool.displayHomeButton);
	}
}
