/*
 * An in-memory cache of decoded and scaled bitmaps keyed by image URL string, backed by an
 * LruCache sized in bytes. getBitmapForImage returns a hit immediately. On a miss it either
 * decodes bytes the Image already holds, or observes the Image and asks it to load, and update
 * then sends the loaded bytes down the same decode path. Decoding, scaling and re-encoding run on
 * a fixed thread pool. Results go into the LruCache, and observers are notified on the main thread
 * with a NotificationAspect carrying the URL and bitmap. Callers therefore get null first and
 * receive the bitmap later through a notification.
 */
package de.welrilin.dpamobil.uiwidgets.imageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;

import de.welrilin.domain.loadable.AbstractLoadable;
import de.welrilin.domain.loadable.Image;
import de.welrilin.domain.utils.Helpers;
import de.welrilin.domain.utils.ObservableWithWeakReferences;
import de.welrilin.dpamobil.util.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCache extends ObservableWithWeakReferences implements Observer {
    protected static final Logger log = LoggerFactory.getLogger( ImageCache.class );
    /**
     * This is the number of bytes in one MB (1024 × 1024). For example, 2.5 MB becomes 2621440
     * bytes.
     */
    protected static final int MB_FACTOR = 1048576;

    protected final BitmapScaler scaler;
    protected final ExecutorService executor;

    protected final LruCache<String, Bitmap> lruCache;

    public ImageCache(float sizeInMB, int maxThreads, BitmapScaler scaler) {
        this.scaler = Objects.requireNonNull( scaler );

        // The capacity is in bytes, and sizeOf uses the bitmap's byte count, so eviction follows
        // actual bitmap memory. For example, sizeInMB 4 allows 4194304 bytes.
        this.lruCache = new LruCache<String, Bitmap>( (int)( sizeInMB * MB_FACTOR ) ) {

            @Override
            protected int sizeOf(String k, Bitmap v) {
                return v.getByteCount( );
            }
        };

        // maxThreads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool( maxThreads );
    }

    public Bitmap getBitmapForImage( Image image ) {
        if( null == image ) {
            return null;
        }

        Bitmap bitmap = lruCache.get(image.getUrlString());
        if( null != bitmap ) {
            log.debug( "#cache #hit for #image: {}", image );
            return bitmap;
        }

        log.debug( "#cache #miss for #image: {}", image );

        // An image already marked as failed is not retried here. The method returns null and no
        // load is started.
        if( ! image.hasLoadingFailure( ) ) {
            byte[] bytes = image.getBitmapBytes( );
            if (null != bytes) {
                updateImage( image.getUrlString( ), bytes );
            } else {
                // The observer is registered before ensureLoading, so a notification sent while
                // loading begins still reaches update.
                image.addObserver( this );
                image.ensureLoading( );
            }
        }

        return null;
    }

    /**
     * This method only checks the cache and never starts loading. image must not be null.
     */
    public boolean hasBitmapForImage( Image image ) {
        Bitmap bitmap = lruCache.get( image.getUrlString( ) );
        return ( null != bitmap );
    }

    protected void updateImage( String imageUrlString, byte[] bitmapBytes ) {
        executor.submit( ( ) -> {
            // The null check is inside the task because update passes whatever getBitmapBytes
            // returns, which can be null.
            if( null == bitmapBytes ) {
                return;
            }

            ImageCache.log.debug( "#decoding #image in background: {}", imageUrlString );
            final Bitmap bitmap = BitmapFactory.decodeByteArray( bitmapBytes, 0, bitmapBytes.length );

            if (null == bitmap) {
                ImageCache.log.debug( "#decoding #image #failed for: {}", imageUrlString );
                return;
            }

            ImageCache.log.debug( "#scaling #image in background: {}", imageUrlString );
            Bitmap scaledBitmap = scaler.scale( bitmap );

            log.debug( "#compressing #image in background: {}", imageUrlString );

            ByteArrayOutputStream baos = new ByteArrayOutputStream( );

            // The scaled bitmap is encoded to PNG and decoded again, so the bitmap stored in the
            // cache is a fresh decode of the scaled one.
            scaledBitmap.compress( Bitmap.CompressFormat.PNG, 100, baos );

            byte[] content = baos.toByteArray( );

            Bitmap bitmapToCache = BitmapFactory.decodeByteArray( content, 0, content.length );

            // put replaces any earlier entry for the same URL and may evict the least recently
            // used entries to stay within the byte limit.
            lruCache.put(imageUrlString, bitmapToCache);

            setChanged( );
            // The changed flag is set again inside the posted task, right before notifyObservers.
            // The notification therefore does not depend on the flag set above still being set
            // when the task runs on the main thread.
            new Handler( Looper.getMainLooper( ) ).post( ( ) -> {
                setChanged( );
                ImageCache.log.debug( "#image #cache: set new #bitmap for image {}.", imageUrlString );
                notifyObservers( new NotificationAspect(imageUrlString, bitmapToCache ) );
            } );
        } );
    }

    public void trimToSizeInMB(float sizeInMB) {
        // Only exactly -1.0f empties the cache. Any other value is converted to bytes, for example
        // 0.5 to 524288.
        if( -1.0f == sizeInMB ) {
            lruCache.trimToSize( -1 ); /* -1 = empty cache */
        } else {
            lruCache.trimToSize((int) (sizeInMB * MB_FACTOR));
        }
    }

    @Override
    public void update(Observable observable, Object hint) {
        if( ! ( observable instanceof Image ) ) {
            return;
        }

        Image image = (Image)observable;

        // Only a loaded or content-changed hint starts decoding. A failure hint is only logged.
        if( AbstractLoadable.NOTIFICATION_DID_LOAD == hint || AbstractLoadable.NOTIFICATION_CONTENT_CHANGED == hint ) {
            log.debug( "#image #cache update received for: {}", image.getUrlString( ) );
            updateImage( image.getUrlString( ), image.getBitmapBytes( ) );
        }

        if( AbstractLoadable.NOTIFICATION_DID_NOT_LOAD == hint ) {
            log.debug( "#image #cache failure received for: {}", image.getUrlString( ) );
        }

        // Whatever the hint, the Image stops being observed. The removal is posted to a Handler
        // bound to the calling thread's looper instead of being done during the notification.
        new Handler( ).post( ( ) -> {
            image.deleteObserver( this );
        });
    }

    /**
     * Equality and hash use only the URL, so two aspects for the same URL with different bitmaps
     * are equal. The bitmap itself is not checked for null.
     */
    public static class NotificationAspect {
        public final String imageUrlString;
        public final Bitmap imageBitmap;

        public NotificationAspect(String imageUrlString, Bitmap imageBitmap) {
            this.imageUrlString = Objects.requireNonNull( imageUrlString );
            this.imageBitmap = imageBitmap;
        }

        @Override
        public int hashCode() {
            return this.imageUrlString.hashCode( );
        }

        @Override
        public boolean equals(Object o) {
            if( null == o ) {
                return false;
            }

            if( this == o ) {
                return true;
            }

            if( o instanceof NotificationAspect ) {
                NotificationAspect other = (NotificationAspect) o;
                return Helpers.equals( this.imageUrlString, other.imageUrlString );
            }

            return false;
        }
    }
}
