/*
 * Builds one pager page per feed entry: the gallery item layout is inflated, filled with title,
 * category and relative date, and the entry's inline gallery image is bound to an image view and a
 * spinner that both use the gallery cache given to the constructor, which is the only state shared
 * between pages. instantiateItem returns the entry itself as the page key and tags the view with
 * the same entry, so the two can be matched later.
 */
package de.welrilin.dpamobil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.Image;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageCache;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageViewObservingCache;
import de.welrilin.dpamobil.uiwidgets.progressview.ObservingProgressBar;
import de.welrilin.dpamobil.uiwidgets.textview.EmphasisTextView;
import de.welrilin.dpamobil.uiwidgets.textview.RelativeDateTextView;

/**
 * A {@link AbstractFeedSlideAdapter} with inline galleries.
 *
 *
 */
public class InlineFeedSlideAdapter extends AbstractFeedSlideAdapter {

    /**
	 * Init with cache.
	 * @param galleryCache
	 */
	public InlineFeedSlideAdapter(final ImageCache galleryCache) {
		super();
		this.galleryCache = galleryCache;
	}

	/** The cache. */
    final ImageCache galleryCache;

    public ImageCache getGalleryCache() {
		return galleryCache;
	}

	@Override
	public Entry instantiateItem(final ViewGroup container, final int position) {
		// The entry for this position comes from the base class.
		final Entry entry = getEntry(position);
		final LayoutInflater layoutInflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the view is added to the container by hand further down.
		final View newView = layoutInflater.inflate(R.layout.item_gallery_entry, container, false);
		// Set the title:
		final EmphasisTextView textView = newView.findViewById(R.id.inlineGalleryEntryTitle);
		textView.setText(entry.getTitle());
        // Get the category textView:
        final TextView categoryTextView = newView.findViewById(R.id.inlineGalleryEntryCategory);
        categoryTextView.setText(entry.getRubricIfAbsentKicker());
        // Set date:
        final RelativeDateTextView updatedTextView = newView.findViewById(R.id.inlineGalleryEntryUpdated);
        updatedTextView.setDate(entry.getUpdated());
		// At last: the image:
		final Image image = entry.getInlineGalleryImage();
		final ImageViewObservingCache imageView;
		// Start setting:
		imageView = newView.findViewById(R.id.inlineGalleryEntryImage);
		// Image cache and placeholder:
		imageView.setCache(getGalleryCache());
		if (image != null) {
		    // Set the image:
		    imageView.setMissingImageBitmap(null);
		    imageView.setImage(image);
		}
		else {
		    imageView.setNoImage();
		}

        // Show the spinner if the image does not yet have a Bitmap:
        final ObservingProgressBar progressbar = newView.findViewById(R.id.inlineGallerySpinner);
        if (image != null) {
            // The spinner observes the same cache the image view loads through, so it can react to
            // that cache's notifications.
            progressbar.setObservable(getGalleryCache());
            // The aspect is keyed by the image URL with a null second argument, so the spinner is
            // hidden by the notification for this image only.
            final ImageCache.NotificationAspect aspect = new ImageCache.NotificationAspect(image.getUrlString(), null);
            progressbar.addGoneAspect(aspect);

            // A bitmap already in the cache may produce no further notification, so the spinner is
            // hidden at once instead of waiting.
            if (getGalleryCache().hasBitmapForImage(image)) {
                progressbar.setVisibility(View.GONE);
            }
        }
        else {
            // Without an image nothing will load, so the spinner never shows.
            progressbar.setVisibility(View.GONE);
        }

        // Index 0 puts the new page first among the container's children.
        container.addView(newView, 0);
		newView.setTag(entry);
		return entry;
	}


}
