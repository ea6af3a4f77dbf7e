/*
 * Holds an image's raw bytes as a loadable, together with its JSON description and base URL.
 * loadAsynchronous() asks the class-wide factory for a loader task if one was set, and otherwise
 * falls back to SimpleLoader. The loader then delivers bytes through setContentUsingBytes(), which
 * stores them and marks the object changed. ETags are not kept: getETag always returns null and
 * setETag discards its value.
 */
package de.welrilin.domain.loadable;

import de.welrilin.domain.asynctasks.LoaderTaskFactoryInterface;
import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.json.JSONMediaGroupContentDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Image extends AbstractLoadable {
	protected static final Logger Logger = LoggerFactory.getLogger(Image.class);
	protected final String baseUrlString; 
	protected final JSONMediaGroupContentDescription jsonDescription;
	protected byte[] bitmapBytes;
	/**
	 * This field is static and shared by every Image, and loadAsynchronous reads it on each call,
	 * so it must be set before loading to take effect.
	 */
	protected static LoaderTaskFactoryInterface LoaderTaskFactory;
	
	public static void setLoaderTaskFactory(LoaderTaskFactoryInterface ltfi) {
		Logger.info("#set #loader task factory to: {}", ltfi);
		LoaderTaskFactory = ltfi;
	}
	
	public LoaderTaskFactoryInterface getLoaderTaskFactory() {
		return LoaderTaskFactory;
	}
		
	public Image(String urlString, JSONMediaGroupContentDescription jsonDescription, String baseUrlString) {
		super(urlString);
		this.jsonDescription = jsonDescription;
		this.baseUrlString = baseUrlString;
	}

	@Override
	public LoaderTaskInterface loadAsynchronous() {
		LoaderTaskInterface lti;
		if (this.getLoaderTaskFactory() != null) {
			lti = this.getLoaderTaskFactory().createLoaderTask(this);
		} else {
			lti = new SimpleLoader(this);
		}
		// Passing true selects the eight-thread pool in SimpleLoader. The task is returned already
		// started, so callers attach onDidLoad or onDidNotLoad afterwards.
		lti.execute(true);
		return lti;
	}
	
	@Override
	public void setContentUsingBytes(byte[] bytes, String characterSetName) throws Exception {
		// Null bytes leave earlier content and the changed flag untouched, so hasContent() keeps
		// its previous answer.
		if (bytes != null) {
			this.setBitmapBytes(bytes);
			this.setChanged();
		} else {
			Logger.info("Could not create image froom data.");
		}
	}
	
	public JSONMediaGroupContentDescription getJsonDescription() {
		return this.jsonDescription;
	}
	
	public String getBaseUrlString() {
		return this.baseUrlString;
	}
		
	@Override
	public byte[] getContent() {
		return this.getBitmapBytes();
	}
	
	public byte[] getBitmapBytes() {
		return this.bitmapBytes;
	}
		
	public void setBitmapBytes(byte[] bitmapBytes) {
		this.bitmapBytes = bitmapBytes;
	}
	
	@Override
	public boolean hasContent() {
		return (this.bitmapBytes != null);
	}
	
	@Override
	protected void invalidate() {
		this.setChanged();
	}
	
	@Override
	public String getETag() {
		return null;
	}
	
	@Override
	public void setETag(String eTag) {
		// do nothing here
	}
	
	@Override
	public void didLoad() {
		super.didLoad();
		Logger.debug("#image did load.");
	}
	
	@Override
	public void didNotLoad() {
		super.didNotLoad();
		Logger.info("#image did not load.");
	}
	
	public String getCaptionHtml() {
		return this.getJsonDescription().getCaptionHtml();
	}
}
