package de.welrilin.domain.loadable;

import de.welrilin.domain.asynctasks.LoaderTaskInterface;
import de.welrilin.domain.credentials.AuthenticationException;
import de.welrilin.domain.utils.Helpers;
import de.welrilin.domain.utils.ObservableWithWeakReferences;
import de.welrilin.dpamobil.util.DispatchOnce;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class that provides a framework to load urls asynchronously
 */
public abstract class AbstractLoadable extends ObservableWithWeakReferences implements Loadable {

    /**
     * The two header names drive conditional requests: the stored ETag goes out as If-None-Match,
     * and the response's ETag header is stored back.
     */
    public static final String
        PROTOCOL_HTTP                  = "http",
        PROTOCOL_HTTPS                 = "https",
        NOTIFICATION_DID_LOAD          = "NotificationDidLoad",
        NOTIFICATION_CONTENT_CHANGED   = "NotificationContentChanged",
        NOTIFICATION_DID_NOT_LOAD      = "NotificationDidNotLoad", ETAG_HEADER = "ETag",
        IF_NONE_MATCH_HEADER = "If-None-Match";

    public static final boolean REWRITE_PROTOCOL_TO_HTTPS = true;

    protected static final Logger Logger
        = LoggerFactory.getLogger(AbstractLoadable.class);

    //
    // Class constants
    //

    protected static HttpURLConnectionVisitor connectionVisitor = new HttpURLConnectionVisitor() {
        // The token makes the info line below print once per process, not once per connection.
        final DispatchOnce.Token once = new DispatchOnce.Token();

        @Override
        public void visit(HttpURLConnection connection) {
            // This default visitor leaves the connection as it is and only logs.
            DispatchOnce.run(once, () -> {
                AbstractLoadable.Logger.info("Using #default #connection #configurator instance.");
            });
        }

        @Override
        public void visit(final HttpURLConnection connection, Loadable loadable) {
            this.visit(connection);
        }
    };

    /*
     * Matches something like:
     *
     * Content-Type: text/html
     * Content-Type: text/html; charset=utf-8
     * Content-Type: text/html;charset=utf-8
     *
     */
    public static final Pattern CHARSET_PATTERN = Pattern
        .compile(".*charset\\s*=\\s*(.*)$");

    //
    // Class methods
    //

    public static void setConnectionVisitor(HttpURLConnectionVisitor visitor) {
        // The visitor is static and shared by every loadable, so a null here would make every
        // later load() fail.
        Objects.requireNonNull(visitor);
        Logger.info("#set #http #connection visitor to: {}", visitor);
        connectionVisitor = visitor;
    }

    public HttpURLConnectionVisitor getConnectionVisitor() {
        return connectionVisitor;
    }

    //
    // Instance variables
    //

    protected boolean isLoading = false, loadingFailure = false, authenticationFailure = false,
        isRewriteProtocolToHttps = REWRITE_PROTOCOL_TO_HTTPS;
    protected final String urlString;

    //
    // Setters and getters
    //

    public AbstractLoadable(String urlString) {
        Objects.requireNonNull(urlString);
        this.urlString = urlString;
    }

    public boolean isRewriteProtocolToHttps() {
        return isRewriteProtocolToHttps;
    }

    public void setRewriteProtocolToHttps(boolean rewriteProtocolToHttps) {
        isRewriteProtocolToHttps = rewriteProtocolToHttps;
    }

    public boolean hasAuthenticationFailure() {
        return authenticationFailure;
    }

    public void setAuthenticationFailure(boolean flag) {
        authenticationFailure = flag;
    }

    public String getUrlString() {
        return urlString;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean hasLoadingFailure() {
        return loadingFailure;
    }

    public void setLoadingFailure(boolean isError) {
        loadingFailure = isError;
    }

    /**
     * Extract the character set from the HTTP response header Content-Type.
     *
     * @param contentType string
     * @return name of character set, or the default character set if none is given
     * @see #setContentUsingBytes(byte[], String)
     */
    public String charsetNameOfContentType(final String contentType) {
        // Try to determine character encoding from HTTP response header
        String charsetName = Charset.defaultCharset().name();
        if (contentType != null) {
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            // matches() needs the whole string to match, and the group takes everything after
            // "charset=". For example, "text/html;charset=utf-8" gives "utf-8". Null, or a type
            // with no charset, gives the platform default.
            if (matcher.matches()) { charsetName = matcher.group(1); }
        } // if
        return charsetName;
    }

    //
    // Loadable interface
    //

    /**
     * Initiate the loading of data from the given URL.
     *
     * @return false if the URL is invalid or loading failed
     */
    @SuppressWarnings("ConstantConditions")
    public boolean load() {
        boolean isLoaded = true;
        // isLoading is raised before the URL check, and authenticationFailure from a previous run
        // is cleared.
        setLoading(true);
        authenticationFailure = false;
        final URL url = this.getUrl();
        if (url != null) {
            willLoad();
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                // An If-None-Match header is sent only when an earlier response left an ETag.
                if (getETag() != null) {
                    connection.addRequestProperty(IF_NONE_MATCH_HEADER, getETag());
                }
                connection.setUseCaches(true);
                connectionVisitor.visit(connection, this);
                try (InputStream inputStream = connection.getInputStream()) {
                    // Content is set before the new ETag is stored. If setContentUsingBytes
                    // throws, the old ETag stays and the outer catch counts the load as failed.
                    // A 304 (Not Modified) keeps the content loaded before.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        setContentUsingBytes(new HttpStreamReader(inputStream).read(),
                            charsetNameOfContentType(connection.getContentType()));
                        this.setETag(connection.getHeaderField(ETAG_HEADER));
                    }
                } catch (AuthenticationException | FileNotFoundException e) {
                    // a missing resource is treated like an authentication failure
                    authenticationFailure = true;
                    isLoaded = false;
                    this.setChanged();
                } // finally close the input stream
            } catch (Exception e) {
                Logger.info("#caught  #exception: {}", e.getClass());
                isLoaded = false;
            } finally { setLoading(false); }
        } else { isLoaded = false; setLoading(false); }
        // loadingFailure always mirrors the return value of the last load().
        setLoadingFailure(! isLoaded);
        return isLoaded;
    }

    /**
     * Returns the current URL object
     *
     * @return null if MalformedURLException is thrown
     */
    public URL getUrl() {
        try {
            String urlString = this.getUrlString();
            // The stored urlString is never changed; the https rewrite is applied again on each
            // call.
            if (isRewriteProtocolToHttps()) { urlString = secureUrl(urlString); }
            return new URL(urlString);

        } catch (MalformedURLException ex) {
            Logger.info("#malformed #url: {}", this.getUrlString());
            return null;
        }
    }

    public static String secureUrl(String urlString) {
        return !urlString.toLowerCase().startsWith(PROTOCOL_HTTPS) && urlString.startsWith(PROTOCOL_HTTP)
            ? urlString.replaceFirst(PROTOCOL_HTTP, PROTOCOL_HTTPS) : urlString;
    }

    /**
     * Returns the URL information based on the relative path provided as parameter
     *
     * @return null if MalformedURLException or URISyntaxException is thrown
     */
    public URL getRelativeURL(String relative) {
        try {
            final URL url = getUrl();
            return url == null ? null : url.toURI().resolve(relative).toURL();
        } catch (URISyntaxException e) {
            Logger.info("#malformed #uri: {}", this.getUrlString());
        } catch (MalformedURLException e) {
            Logger.info("#malformed #url: {} relative: {}", this.getUrlString(),
                relative);
        }
        return null;
    }

    // -----------------------------------------------------------------
    // Specific to Loadable
    // -----------------------------------------------------------------

    /**
     * get current Content. This can be any type of object depending on the subclass
     * Value may be faulty or unmodified, this depends on the loading status or triggering
     * load.
     *
     * @return current content
     */
    public abstract Object getContent();

    public abstract String getETag();

    public abstract void setETag(String eTag);

    /**
     * True if there is no content yet and no loading is in progress, i.e. loading
     * should be triggered.
     *
     * @return TRUE if loading is necessary
     */
    public boolean needsLoading() { return !hasContent() && !isLoading(); }

    /**
     * Ensures that currently used content is present and triggers loading activities
     * if it is not. It's asynchronous by default.
     *
     * @return a LoaderTaskInterface object to allow "UI like activity indicators". Null
     *  if the loading was not triggered for any reason
     * @see #load()
     */
    public LoaderTaskInterface ensureLoading() {
        // The unlocked check is a quick exit. The locked re-check makes sure two concurrent
        // callers cannot both start a load.
        if (needsLoading()) {
            synchronized (this) { if (isLoading()) { return null; } setLoading(true); }
            // isLoading is already true when the task starts, so needsLoading() stays false for
            // other callers meanwhile.
            return loadAsynchronous();
        }

        return null;
    }

    public void willLoad() {}

    /**
     * Hook for subclasses to deal with data once they have been read.
     * <p/>
     * The data has been read from the current HTTP connection. The bytes array is
     * binary and can be anything: be it text, binary data and so on.
     *
     * @param bytes which have been read via HTTP
     * @param characterSetName associated with the bytes
     * @throws Exception in case the bytes can not be handled for some reason, i.e.
     *  parsing problems
     */
    public abstract void setContentUsingBytes(byte[] bytes, String characterSetName)
        throws Exception;

    /**
     * Triggers a loading using a LoaderTaskInterface.
     *
     * @return specific LoaderTaskInterface instance that handles the trigger run
     */
    public abstract LoaderTaskInterface loadAsynchronous();

    /**
     * Notifies the observers that loading succeeded.
     */
    public void didLoad() {
        this.setChanged();
        this.notifyObservers(NOTIFICATION_DID_LOAD);
    }

    /**
     * Notifies the observers that loading failed.
     */
    public void didNotLoad() {
        this.setChanged();
        this.notifyObservers(NOTIFICATION_DID_NOT_LOAD);
    }

    public void didChangeContent() {
        // Content is invalidated before observers are told, so an observer that reloads in
        // response does not see the old data.
        this.invalidate();
        this.setChanged();
        this.notifyObservers(NOTIFICATION_CONTENT_CHANGED);
    }

    /**
     * Frees any data necessary to be able to reload the data from the respective URL.
     */
    protected abstract void invalidate();

    // -----------------------------------------------------------------
    // Comparison (hashCode & equals combined)
    // -----------------------------------------------------------------

    @Override
    public int hashCode() { return this.getUrlString().hashCode() * 31 + 1; }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof AbstractLoadable) {
            AbstractLoadable other = (AbstractLoadable) obj;
            // Any two AbstractLoadable instances with the same urlString are equal, even if they
            // are different subclasses.
            return Helpers.equals(this.getUrlString(), other.getUrlString());
        } else return false;
    }
}
