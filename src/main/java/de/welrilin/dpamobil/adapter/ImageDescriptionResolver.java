package de.welrilin.dpamobil.adapter;

import android.util.LruCache;

import de.welrilin.domain.json.JSONMediaGroupContentDescription;
import de.welrilin.domain.loadable.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Caches) description for images of an entry.
 * 
 *
 */
public class ImageDescriptionResolver {
    
	protected final static Logger log = LoggerFactory.getLogger(ImageDescriptionResolver.class);
	
	/**
	 * Sentinel cached for entries without a description, because LruCache cannot store null
	 * values. A cached "none" then stays distinct from a cache miss.
	 */
	protected final static Object NO_RESULT = new Object();
	protected final int width, height;
	protected final LruCache<String, Object> cache;
	protected final boolean mainOnly;
	
	/**
	 * Init. Main only images are returned if set.
	 * @param cacheSize
	 * @param width
	 * @param height
	 * @param mainOnly
	 */
	public ImageDescriptionResolver(final int cacheSize, final int width, final int height, final boolean mainOnly) {
		super();
		this.width = width;
		this.height = height;
		this.cache = new LruCache<String, Object>(cacheSize);
		this.mainOnly = mainOnly;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isMainOnly() {
		return mainOnly;
	}

	protected LruCache<String, Object> getCache() {
		return cache;
	}
	
	/**
	 * To be used by adapters.
	 * 
	 * @param entry
	 * @return Description, may be <code>null</code>.
	 */
	public JSONMediaGroupContentDescription imageContentDescription(final Entry entry) {
		final String urlString = entry.getUrlString();
		// cache has results?
		Object result = getCache().get(urlString);
		// A hit is either a description or NO_RESULT, and NO_RESULT is returned as null.
		if (result != null) {
		    return NO_RESULT == result ? null : (JSONMediaGroupContentDescription)result;
		}
		// from entry:
		result = entry.getJsonEntry().getImageContentDescription(true, getWidth(), getHeight());
		if (result == null) {
		    if (!isMainOnly()) {
		        result = entry.getJsonEntry().getImageContentDescription(false, getWidth(), getHeight());
		    }
		    if (result == null) {
                result = NO_RESULT;
            }
		}
		// Negative results are cached too, so later calls for the same URL skip the lookup until
		// eviction or clearCache.
		getCache().put(urlString, result);
		// return:
		return NO_RESULT == result ? null : (JSONMediaGroupContentDescription)result;
	}
	
	public void clearCache() {
	    log.debug("#clearing #image description #cache.");
	    getCache().evictAll();
	}
	
}
