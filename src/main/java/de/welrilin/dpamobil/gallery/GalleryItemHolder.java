/*
 * Holds one grid cell's root view and its image view, looking the image view up once at creation
 * so each bind reuses it.
 */
package de.welrilin.dpamobil.gallery;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.welrilin.dpamobil.R;

/**
 * Gallery item helper class.
 */
public class GalleryItemHolder extends RecyclerView.ViewHolder {

  public final View    view;
  public final ImageView imageView;

  public GalleryItemHolder(View itemView) {
    super(itemView);
    view = itemView;
    imageView = view.findViewById(R.id.gallery_item_imageview);
  }

}
