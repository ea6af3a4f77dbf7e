/*
 * Shows the images from the launching intent as a three-column thumbnail grid and opens the detail
 * view on tap. onCreate reads the image list from the intent and stores it. It hands that same
 * list to a GalleryMainAdapter. A RecyclerItemClickListener on the grid then starts
 * GalleryDetailActivity with the whole list and the tapped position, under the same two extra keys
 * this activity is launched with.
 */
package de.welrilin.dpamobil.gallery;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.welrilin.dpamobil.R;
import de.welrilin.dpamobil.activities.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Allows overview on all available images of a subset, e.g. for one single story in the sense of a gallery.
 * <p/>
 * The detail-activity will be kickoff initially on the position clicked on that the slideshow starts from that point.
 *
 * @see GalleryDetailActivity
 */
public class GalleryMainActivity extends AbstractFragmentActivity {

  /**
   * Keys are prefixed with the class name so they do not collide with other extras in the same
   * bundle.
   */
  public static final String KEY_IMAGE_MODELS_EXTRA =
      GalleryMainActivity.class.getName() + ".key_image_models_extra";

  public static final String KEY_IMAGE_MODELS_EXTRA_POS =
      GalleryMainActivity.class.getName() + ".key_image_models_extra_pos";

  public static final int GALLERY_GRID_COLUMNS = 3;

  private List<ParcelableImageModel> data = Collections.emptyList();

  public List<ParcelableImageModel> getData() {
    return data;
  }

  public void setData(List<ParcelableImageModel> data) {
    this.data = Objects.requireNonNull(data);
  }

  protected GalleryMainAdapter adapter;

  public RecyclerView getRecyclerView() {
    // The view is looked up on each call, so this returns the grid only after setContentView has
    // run.
    return findViewById(R.id.gallery_list);
  }

  public GalleryMainAdapter getAdapter() {
    return adapter;
  }

  public void setAdapter(GalleryMainAdapter adapter) {
    this.adapter = Objects.requireNonNull(adapter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery_main);

    Intent intent = getIntent();

    ArrayList<ParcelableImageModel> imageModels =
        intent.getParcelableArrayListExtra(KEY_IMAGE_MODELS_EXTRA);

    // If the intent carries no image list, the extra is null and setData throws a
    // NullPointerException.
    setData(imageModels);

    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, GALLERY_GRID_COLUMNS);
    getRecyclerView().setLayoutManager(layoutManager);
    // Tells RecyclerView that item changes never alter its own size, so it can skip measuring
    // itself again.
    getRecyclerView().setHasFixedSize(true);
    GalleryMainAdapter adapter = new GalleryMainAdapter(this, getData());
    setAdapter(adapter);
    getRecyclerView().setAdapter(adapter);

    getRecyclerView().addOnItemTouchListener(new RecyclerItemClickListener (this, (view, position) -> {

      performContextClick(view);

      // open the detail view at the clicked position
      Intent detailIntent = new Intent(this, GalleryDetailActivity.class);
      // The list is copied into an ArrayList because the intent only accepts parcelable lists of
      // that type.
      detailIntent.putParcelableArrayListExtra(KEY_IMAGE_MODELS_EXTRA, new ArrayList<>(getData()));
      detailIntent.putExtra(KEY_IMAGE_MODELS_EXTRA_POS, position);
      startActivity(detailIntent);

    }));

  }

}
