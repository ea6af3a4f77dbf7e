/*
 * Opens the gallery for an entry's slideshow images. kickOff wraps each image in a
 * ParcelableImageModel and puts the list and the start position into one extras bundle. It then
 * starts the gallery activities with that bundle. When a resource flag is set and there are at
 * least two images, the thumbnail grid starts first, so the detail view opens above it.
 */
package de.welrilin.dpamobil.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.Image;
import de.welrilin.dpamobil.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to centralize #gallery usages.
 */
public class GalleryHelper {

  protected static final Logger log = LoggerFactory.getLogger(GalleryHelper.class);

  private GalleryHelper() {
    // utility class
  }

  public static void kickOff(Context context, Entry detailedEntry, int initialPosition) {
    List<Image> slideshowImages = detailedEntry.getSlideShowImages();
    log.debug("#gallery images count is: {}", slideshowImages.size());

    // check before fetching everything that follows...
    if (slideshowImages.isEmpty()) {
      // With no images, nothing is started and no bundle is built.
      return;
    }

    Bundle extras = new Bundle();

    ArrayList<ParcelableImageModel> parcelableImageModelArrayList = new ArrayList<>();

    for (Image slideshowImage : slideshowImages) {
      ParcelableImageModel parcelableImageModel = new ParcelableImageModel(slideshowImage);
      parcelableImageModelArrayList.add(parcelableImageModel);
    }

    extras.putParcelableArrayList(GalleryMainActivity.KEY_IMAGE_MODELS_EXTRA, parcelableImageModelArrayList);
    // initialPosition is passed on as given, with no range check against the list size.
    extras.putInt(GalleryMainActivity.KEY_IMAGE_MODELS_EXTRA_POS, initialPosition);

    // Example: three images with the flag true start the grid and then the detail view; one image,
    // or the flag false, starts only the detail view.
    if (context.getResources().getBoolean(R.bool.use_gallery_main_activity)) {
      if (parcelableImageModelArrayList.size() > 1) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClass(context, GalleryMainActivity.class);
        intent.putExtras(extras);

        log.debug("Kicking off #gallery main #activity.");
        context.startActivity(intent);
      }
    }

    // the detail activity is always started, on top of the main activity if that was started
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setClass(context, GalleryDetailActivity.class);
    intent.putExtras(extras);

    log.debug("Kicking off #gallery detail #activity.");
    context.startActivity(intent);
  }
}
