/*
 * Holds a remote JSON document as a parsed JSONObject together with the ETag of the response it
 * came from. The inherited load() reads the HTTP body and passes the bytes to
 * setContentUsingBytes, which parses them into jsonObject; the parent then stores the new ETag and
 * sends it as If-None-Match on the next request. loadAsynchronous starts a task from the shared
 * factory, or a SimpleLoader when no factory is set.
 */
package de.welrilin.domain.loadable;

import de.welrilin.domain.asynctasks.LoaderTaskFactoryInterface;
import de.welrilin.domain.asynctasks.LoaderTaskInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loadable data whose content is delivered using JSON objects
 */
public abstract class AbstractLoadableJSONObject extends AbstractLoadable {

    protected static final Logger Logger
        = LoggerFactory.getLogger(AbstractLoadableJSONObject.class);

    /**
     * Static, so one factory serves every instance; while it is null, loadAsynchronous falls back
     * to SimpleLoader.
     */
    protected static LoaderTaskFactoryInterface loaderTaskFactory;

    //
    // Setters
    //

    /**
     * Sets the LoaderTaskFactory used by all objects of this kind
     *
     * @param factory to use from now on in the loading call
     */
    public static void setLoaderTaskFactory(LoaderTaskFactoryInterface factory) {
        Logger.info("#set #loader task factory to: {}", factory);
        loaderTaskFactory = factory;
    }

    //
    // Getters
    //

    public LoaderTaskFactoryInterface getLoaderTaskFactory() { return loaderTaskFactory; }

    protected String eTag;
    protected JSONObject jsonObject;

    public AbstractLoadableJSONObject(String urlString) {
        super(urlString);
        Logger.debug("#loadable created for #URL: {}", urlString);
    }

    // -----------------------------------------------------------------
    // specific to AbstractLoadableJSONObject
    // -----------------------------------------------------------------

    protected JSONObject getJsonObject() {
        return jsonObject;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    @Override
    public void setETag(String eTag) { this.eTag = eTag; }

    // -----------------------------------------------------------------
    // get content
    // -----------------------------------------------------------------

    @Override
    public JSONObject getContent() { return this.getJsonObject(); }

    /**
     * This null check drives needsLoading and ensureLoading, so after dropContent the object asks
     * to be loaded again.
     */
    @Override
    public boolean hasContent() { return this.getJsonObject() != null; }

    // -----------------------------------------------------------------
    // load & notifications
    // -----------------------------------------------------------------

    public void dropContent() { jsonObject = null; }

    /**
     * Notifies the observers that loading succeeded.
     */
    @Override
    public void didLoad() {
        super.didLoad();
        Logger.debug("#JSON did #load: {}", this);
    }

    /**
     * Notifies the observers that loading failed.
     */
    @Override
    public void didNotLoad() {
        super.didNotLoad();
        Logger.info("#JSON did not #load: {}", this);
    }

    @Override
    public void setContentUsingBytes(byte[] bytes, String characterSetName)
        throws Exception {
        try {
            AbstractLoadableJSONObject.Logger.debug("Number of bytes read: {}",
                bytes.length);
            // The charset name comes from the Content-Type header; an unknown name throws here,
            // and so does malformed JSON, leaving the previous jsonObject in place.
            final String text = new String(bytes, characterSetName);
            jsonObject = new JSONObject(text);
            // This only marks the object as changed; observers are not told until didLoad or
            // didChangeContent notifies them.
            setChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // The new Exception carries only the message, and the parent's load() catches it and
            // reports the load as failed.
            throw new Exception(e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public LoaderTaskInterface loadAsynchronous() {
        LoaderTaskInterface loader = null;
        if (this.getLoaderTaskFactory() != null) {
            loader = this.getLoaderTaskFactory().createLoaderTask(this);
        } else { loader = new SimpleLoader(this); }

        // The task is returned so that callers can track its progress.
        loader.execute(true);
        return loader;
    }
}
