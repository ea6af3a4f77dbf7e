/*
 * Binds gallery images to grid cells: each cell is inflated from a layout, and Glide loads its
 * image from the model's URL. The list is the one passed to the constructor, which the activity
 * shares. getItemCount follows that list's size.
 */
package de.welrilin.dpamobil.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import de.welrilin.dpamobil.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter showing the gallery images as a grid of thumbnails.
 */
public class GalleryMainAdapter extends RecyclerView.Adapter<GalleryItemHolder> {

  protected List<ParcelableImageModel> data = new ArrayList<>();

  public List<ParcelableImageModel> getData() {
    return data;
  }

  public void setData(List<ParcelableImageModel> data) {
    this.data = Objects.requireNonNull(data);
  }

  protected Context context;

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = Objects.requireNonNull(context);
  }

  /**
   * Glide first shows a copy at half the target size, then replaces it with the full image.
   */
  public static final float GLIDE_THUMBNAIL_CONST = .5f;
  public static final DrawableTransitionOptions GLIDE_TRANSITION_OPTIONS = new DrawableTransitionOptions().crossFade();

  public GalleryMainAdapter(Context context, List<ParcelableImageModel> data) {
    setContext(context);
    setData(data);
  }

  @Override
  public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // attachToRoot is false because RecyclerView attaches the cell itself; the parent is still
    // passed so the layout's params apply.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.gallery_list_item, parent, false);
    return new GalleryItemHolder(view);
  }

  @Override
  public void onBindViewHolder(GalleryItemHolder holder, int position) {

    final ParcelableImageModel galleryImageModel = getData().get(position);

    // DiskCacheStrategy.ALL keeps both the downloaded original and the resized result on disk, so
    // scrolling back can reuse them.
    RequestBuilder<Drawable> requestBuilder = Glide.with(getContext())
        .load(galleryImageModel.getUrl())
        .thumbnail(GLIDE_THUMBNAIL_CONST)
        .transition(GLIDE_TRANSITION_OPTIONS)
        .diskCacheStrategy(DiskCacheStrategy.ALL);

    // Loading into the image view replaces any earlier Glide request for this recycled view, so an
    // old image does not show at the new position.
    requestBuilder.into(holder.imageView);
  }

  @Override
  public int getItemCount() {
    return getData().size();
  }

}
