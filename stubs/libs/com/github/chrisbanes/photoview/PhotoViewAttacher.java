/*
 * Stand-in for the PhotoView 2 library (class PhotoViewAttacher), written for this project from
 * the app's callers only (GalleryDetailFragment). No zooming: it attaches to an ImageView only
 * to pass taps on the photo on. setOnClickListener registers a click listener on the image view
 * that forwards each click to the given listener (null removes it).
 */
package com.github.chrisbanes.photoview;

import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {

    private final ImageView imageView;
    private View.OnClickListener onClickListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        if (listener == null) {
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            return;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View.OnClickListener current = onClickListener;
                if (current != null) {
                    current.onClick(view);
                }
            }
        });
    }
}
