/*
 * Shows one gallery page. Position and ParcelableImageModel come from the argument bundle built by
 * newInstance, and onCreateView loads the model's URL with Glide into a PhotoView that starts
 * fully transparent. The Glide target sets resourceLoading when a load starts and clears it on
 * success, failure or clearing; GalleryDetailActivity polls that flag to drive its spinner. Once
 * the image arrives it fades in, and taps on it go to the hosting activity to toggle its overlays.
 */
package de.welrilin.dpamobil.gallery;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import de.welrilin.dpamobil.util.DispatchOnce;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "WeakerAccess", "SameParameterValue", "rawtypes" })
public class GalleryDetailFragment extends Fragment implements View.OnClickListener {

    protected static final Logger log = LoggerFactory.getLogger(GalleryDetailFragment.class);

    private static final String ARG_POSITION = GalleryDetailFragment.class.getName() + ".arg_position";
    private static final String ARG_MODEL = GalleryDetailFragment.class.getName() + ".arg_model";

    protected ParcelableImageModel model;

    protected int position;

    protected boolean resourceLoading = false;

    // Static, so every instance of this fragment passes the same token to DispatchOnce.run in
    // getGlideUrl.
    protected static DispatchOnce.Token logOnce = new DispatchOnce.Token();

    public ParcelableImageModel getModel() {
        return model;
    }

    public void setModel(ParcelableImageModel model) {
        Objects.requireNonNull(model);
        this.model = model;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setResourceLoading(boolean value) { this.resourceLoading = value; }

    public boolean isResourceLoading() { return this.resourceLoading; }

    //------------------------------------------------------------------

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Copies position and model into fields as soon as a bundle is attached; a bundle without
        // ARG_MODEL makes setModel throw, and a missing position defaults to 0.
        setPosition(args.getInt(ARG_POSITION, 0));
        setModel(args.getParcelable(ARG_MODEL));
    }

    public static GalleryDetailFragment newInstance(int position, ParcelableImageModel model) {
        final GalleryDetailFragment fragment = new GalleryDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    //------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_gallery_detail, container, false);

        final PhotoView photoView = root.findViewById(R.id.gallery_detail_image);
        // Stays transparent until onResourceReady fades it in, so nothing shows before the image
        // is ready.
        photoView.setAlpha(0);

        Glide.with(requireActivity())
                .load(getGlideUrl())
                .apply(getAdditionalRequestOptions())
                .into(getGlideTarget(photoView));

        // Setup behavior
        new PhotoViewAttacher(photoView).setOnClickListener(this);

        return root;
    }

    protected Target<Drawable> getGlideTarget(PhotoView photoView) {
        // The loading flag is what shouldShowSpinner in the activity reads: set when loading
        // starts, and cleared on failure, on success, or when Glide clears the target.
        return new CustomViewTarget<PhotoView, Drawable>(photoView) {
            @Override protected void onResourceLoading(Drawable placeholder) { log.debug("#resource loading now: {}", getModel().getUrl()); setResourceLoading(true); }
            @Override public void onLoadFailed(Drawable errorDrawable) { log.info("#resource failed to load: {}", getModel().getUrl()); setResourceLoading(false); }
            @Override public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                log.debug("#resource ready: {}", getModel().getUrl());

                // Let the container fragment know that we're set
                startPostponedEnterTransition();

                setResourceLoading(false);

                photoView.animate().setDuration(getPhotoviewFadeDurationMs()).alpha(1);
                photoView.setImageDrawable(resource);
            }

            @Override protected void onResourceCleared(Drawable placeholder) { photoView.setImageDrawable(null); setResourceLoading(false); }
        };
    }

    protected RequestOptions getAdditionalRequestOptions() {
        final RequestOptions requestOptions = new RequestOptions();
        // The timeout comes from a millisecond resource; DiskCacheStrategy.ALL caches both the
        // downloaded data and the decoded result.
        requestOptions.timeout(getResources().getInteger(R.integer.timeout_connection_ms));
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        return requestOptions;
    }

    protected GlideUrl getGlideUrl() {
        final GlideUrl glideUrl;

        // A resource flag decides whether the request carries the headers from
        // GalleryHeaders.getInstance(); both branches load the same model URL.
        if (getResources().getBoolean(R.bool.use_default_credentials_with_glide)) {
            DispatchOnce.run(logOnce, () -> log.info("Adding credentials header for url: {}", getModel().getUrl()));
            glideUrl = new GlideUrl(getModel().getUrl(), GalleryHeaders.getInstance());
        } else {
            glideUrl = new GlideUrl(getModel().getUrl());
        }

        return glideUrl;
    }

    protected GalleryDetailActivity getGalleryDetailActivity() {
        final GalleryDetailActivity result;
        final FragmentActivity activity = getActivity();

        // Null when the fragment is detached or hosted by another activity; onClick checks for
        // this before calling back.
        if (activity instanceof GalleryDetailActivity) {
            result = (GalleryDetailActivity) activity;
        } else {
            result = null;
        }

        return result;
    }

    protected long getOverlayAnimationDurationMs() {
        return getResources().getInteger(R.integer.overlay_animation_duration_ms);
    }

    protected long getPhotoviewFadeDurationMs() { return getResources().getInteger(R.integer.photoview_fade_duration_ms); }


    // Clicks on photoView are coming here
    @Override
    public void onClick(View v) {
        // First toggles the overlay fade with the overlay duration, then passes the tapped view to
        // the activity's performContextClick.
        final GalleryDetailActivity detailActivity = getGalleryDetailActivity();

        if (detailActivity != null) detailActivity.animateHideShowOverlay(getOverlayAnimationDurationMs());
        if (detailActivity != null) detailActivity.performContextClick(v);
    }
}
