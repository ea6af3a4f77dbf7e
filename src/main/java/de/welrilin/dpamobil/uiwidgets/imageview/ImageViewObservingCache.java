/*
 * An image view that shows the cached bitmap for its assigned Image and falls back to a
 * placeholder. When the image is set, it asks its ImageCache for the bitmap. On a miss it shows
 * the placeholder, and because the view observes the cache, it swaps in the bitmap when a cache
 * notification for the same URL arrives. setCache must be called before setImage, since update
 * reads the cache without a null check.
 */
package de.welrilin.dpamobil.uiwidgets.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.welrilin.domain.loadable.Image;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewObservingCache extends AppCompatImageView implements Observer {
    protected static Logger log = LoggerFactory.getLogger( ImageViewObservingCache.class );

    /**
     * The placeholder is decoded once, at class load, from the application's resources and shared
     * by all instances.
     */
    protected final static Bitmap MissingImage = BitmapFactory.decodeResource(DPAMobileApplication.getInstance( ).getResources( ), R.drawable.missing_image);

    protected ImageCache cache;
    protected Bitmap missingImageBitmap = MissingImage; /* could be null ... */

    protected Image image;

    public ImageViewObservingCache(Context context) {
        super(context);
    }

    public ImageViewObservingCache(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewObservingCache(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageCache getCache() {
        return cache;
    }

    /**
     * Unregistering from the old cache stops its notifications from reaching this view. newCache
     * must not be null.
     */
    public void setCache(ImageCache newCache) {
        if( null != getCache( ) ) {
            getCache( ).deleteObserver( this );
        }

        this.cache = newCache;
        getCache( ).addObserver( this );
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image newImage) {
        this.image = newImage;
        update( );
    }

    public boolean hasImage() {
        return ( null != this.image );
    }

    public Bitmap getMissingImageBitmap() {
        return this.missingImageBitmap;
    }

    public void setMissingImageBitmap(Bitmap newMissingImageBitmap) {
        this.missingImageBitmap = newMissingImageBitmap;
    }

    /**
     * Clearing the image makes later cache notifications fail the hasImage check. Unlike
     * setImage(null), which shows the placeholder, this shows nothing.
     */
    public void setNoImage() {
        this.image = null;
        setImageBitmap( null );
    }

    /**
     * With no image, or on a cache miss, getBitmapForImage returns null and the placeholder is
     * shown. On a miss the real bitmap arrives later through update(Observable, Object).
     */
    public void update() {
        Image image = getImage( );
        Bitmap bitmap = getCache( ).getBitmapForImage( image );

        if( null != bitmap ) {
            setImageBitmap( bitmap );
        } else {
            setImageBitmap( getMissingImageBitmap( ) );
        }
    }

    @Override
    public void update(Observable observable, Object hint) {
        // This is an identity comparison, so only notifications from the current cache are
        // handled.
        if( observable != getCache( ) ) {
            return;
        }

        if( ! hasImage( ) ) {
            return;
        }

        if( ! ( hint instanceof ImageCache.NotificationAspect ) ) {
            return;
        }

        String imageUrlString = getImage( ).getUrlString( );
        ImageCache.NotificationAspect aspect = (ImageCache.NotificationAspect) hint;

        // The cache notifies every observing view for each decoded image, so each view filters by
        // its own URL. The cache posts these notifications on the main looper, which is what
        // allows setImageBitmap to be called here.
        if( ! (aspect.imageUrlString.equals( imageUrlString ) ) ) {
            return;
        }

        Bitmap bitmap = aspect.imageBitmap;

        log.debug( "#updating image: {}.", imageUrlString );
        setImageBitmap( bitmap );
    }
}
