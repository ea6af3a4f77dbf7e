/*
 * Stand-in for the PhotoView 2 library (class PhotoView), written for this project from the
 * app's callers only (GalleryDetailFragment and its layout). No zooming: it is a plain
 * AppCompatImageView with the three constructors a layout inflater and code may use.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
