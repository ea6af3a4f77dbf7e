/*
 * Intercepts every link the WebView would follow and routes it by URL: a sub-feed fragment opens
 * the entry list for that feed, a show-images fragment opens the gallery for the shown entry, a
 * mailto address opens a mail composer, an Apple Maps link becomes a geo URI for a map app, and
 * anything else goes to the system as a view intent. Both shouldOverrideUrlLoading variants feed
 * handleOverrideUrlLoading, which always returns true, so the WebView itself never navigates.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.GalleryHelper;
import de.welrilin.dpamobil.util.GeocodeHelper;
import de.welrilin.dpamobil.util.MailActivityLauncher;
import de.welrilin.dpamobil.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewClientUsingCredentialsAndURLLoadOverride extends WebViewClientUsingApplicationCredentials {

    protected static final Logger log = LoggerFactory.getLogger(WebViewClientUsingCredentialsAndURLLoadOverride.class);

    static final String FRAGMENT_NAVIGATE_TO_SUBFEED = "#cmd-navigate-to-subfeed";

    static final String FRAGMENT_SHOW_IMAGES = "#cmd-show-images";
    static final String FRAGMENT_SHOW_IMAGES_STARTING_AT = "#cmd-show-images-starting-at-";

    public WebViewClientUsingCredentialsAndURLLoadOverride(ApplicationCredentials credentials) {
        super(credentials);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    	// When the request exposes a header map, the app header from the application instance is
    	// put into it before routing; a null map is skipped.
    	if (null != request.getRequestHeaders()) {
            final DPAMobileApplication application = DPAMobileApplication.getInstance();
            request.getRequestHeaders().put(
                    DPAMobileApplication.X_DNL_APP_HEADER,
                    application.getXDNLApp());
    	}
        return handleOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleOverrideUrlLoading(view, url);
    }

    /**
     * Returns -1 when the URL has no show-images command, which the caller treats as not a gallery
     * link; otherwise the start index. "page#cmd-show-images-starting-at-3" gives 3,
     * "page#cmd-show-images" gives 0, and "page#cmd-show-images-starting-at-x" logs a warning and
     * gives 0.
     */
    int readPosFromFragment(String url) {
    	final int lastIndexOfNavigateToGallery = url.lastIndexOf(FRAGMENT_SHOW_IMAGES);
    	
    	if (-1 == lastIndexOfNavigateToGallery) {
    		return -1;
    	}
    	
    	final int lastIndexOfNavigateToSpecificImage = url.lastIndexOf(FRAGMENT_SHOW_IMAGES_STARTING_AT);
    	if (-1 != lastIndexOfNavigateToSpecificImage) {
            final String posString = url.substring(lastIndexOfNavigateToSpecificImage + FRAGMENT_SHOW_IMAGES_STARTING_AT.length());
            try {
                return Integer.parseInt(posString);
            } catch (NumberFormatException e) {
                log.warn("Cannot #parse #gallery link #URL: {}", url);
                return 0;
            }
    	}
    	
    	return 0;
    }
    
    public boolean handleOverrideUrlLoading(WebView view, String url) {
        // Trimming first keeps trailing whitespace from defeating the endsWith check below.
        url = url.trim();

        // Feedback is given for every intercepted link, before it is known which action applies.
        performHapticFeedback(view);

        if (url.endsWith(FRAGMENT_NAVIGATE_TO_SUBFEED)) {
            navigateToSubFeed(view, url);
            return true;
        }

        int readPositionFromFragment;
        
        // The gallery needs the entry held by the view, so gallery links in any other WebView fall
        // through to the later checks and end up as a view intent.
        if (view instanceof WebViewObservingEntry &&
        		(-1 != (readPositionFromFragment = readPosFromFragment(url)))) {
        	navigateToGallery((WebViewObservingEntry) view, readPositionFromFragment);
        	return true;
        }
        
        final Matcher matcher = MAILTO_REGEX.matcher(url);
        if (matcher.find()) {
        	final String mailtoUrl = matcher.group(1);
        	if (mailtoUrl != null) {
	            startEmailActivity(view, mailtoUrl);
	            return true;
        	}
        }

        if (MAPS_REGEX.matcher(url).find()) {
            // A map link that cannot be turned into a geo URI is not consumed here and falls
            // through to the generic view intent.
            if (startMapActivity(view, url)) {
                return true;
            }
        }

        // For all other links the system picks an app; when none exists the failure is only
        // logged, and true is still returned.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            log.info("No #activity for #URL: {}", url);
        }
        return true;
    }
    
    public static final Pattern MAILTO_REGEX = Pattern.compile("(mailto:.*@.*[^/])", Pattern.CASE_INSENSITIVE);

    public static final Pattern MAPS_REGEX = Pattern.compile("^http(?:s)?://maps.apple.com/", Pattern.CASE_INSENSITIVE);

    /**
     * Launches a mail activity, using the entry title as subject if available.
     *
     * @param mailtoUrl the URL with the `mailto:` prefix
     */
    protected void startEmailActivity(WebView view, String mailtoUrl) {
        final String title = view instanceof WebViewObservingEntry ? ((WebViewObservingEntry) view).getEntry().getTitle() : null;
        MailActivityLauncher.launchWithUrl(view.getContext(), mailtoUrl, title, null);
    }

    /**
     * Prefers geocoded coordinates labelled "title: address", so title "Office" and address "Main
     * St 1" give the encoded label "Office: Main St 1"; without a location the encoded address
     * itself becomes the query.
     */
    Uri uriForAddress(String address, String title) {
        final Location location = GeocodeHelper.parseAndGeocodeAddress(address);
        if (location != null) {
            log.debug("Using the device #geocoder for: {}", address);
            return Uri.parse(buildUriString(location, Uri.encode(title+": "+address)));
        } else {
            log.debug("Could not #geocode #address: {}", address);
            return Uri.parse(buildUriString(Uri.encode(address)));
        }
    }

    /**
     * Returns false for a malformed URL, an unparsable "ll" value or a link with neither "q" nor
     * "addr", so the caller falls back to a plain view intent. A present "ll" pair wins over any
     * address parameter and needs no geocoding.
     */
    protected boolean startMapActivity(WebView view, String url) {
        try {
            final URL mapsUrl = new URL(url);
            final String query = mapsUrl.getQuery();
            final Map<String, String> params = Utils.parseQueryString(query);
            log.debug("#map #query parameters: {}", params);

            final String title = params.get("title");
            final Uri geoUri;
            final String titleValue = title != null ? title : "";

            final String location = params.get("ll");
            if (location != null) {
                final Location l = GeocodeHelper.parseLatitudeLongitude(location);
                if (l == null) {
                    return false;
                }
                geoUri = Uri.parse(buildUriString(l, Uri.encode(titleValue)));
            } else {
                // "q" takes precedence over "addr"
                final String addressQuery = params.get("q") != null ? params.get("q") : params.get("addr");
                if (addressQuery == null) {
                    return false;
                }
                geoUri = uriForAddress(addressQuery, titleValue);
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Objects.requireNonNull(geoUri));
            view.getContext().startActivity(intent);
            return true;

        } catch (final MalformedURLException e) {
            log.info("Could not #parse #URL: {}", url);
            return false;
        }
    }

    /**
     * Puts the coordinates into the query with an optional label already encoded by the caller:
     * latitude 52.5, longitude 13.4 and label "Office" give "geo:0,0?q=52.5,13.4(Office)"; an
     * empty label omits the parentheses.
     */
    protected String buildUriString(Location location, String label) {
        final StringBuilder s = new StringBuilder();
        s.append("geo:0,0?q=");
        s.append(location.getLatitude());
        s.append(',');
        s.append(location.getLongitude());
        if (!label.isEmpty()) {
            s.append('(');
            s.append(label);
            s.append(')');
        }
        return s.toString();
    }

    protected String buildUriString(String query) {
        final StringBuilder s = new StringBuilder();
        s.append("geo:0,0?q=");
        s.append(query);
        return s.toString();
    }

    /**
     * With content present the gallery opens at once; otherwise the load listener is registered
     * before ensureLoading starts the load, so the gallery opens when loading completes. After an
     * asynchronous load, feedback is skipped if the view is no longer shown, but the gallery still
     * opens.
     */
    public void navigateToGallery(final WebViewObservingEntry webView, final int positionToGoTo) {
    	final Entry entry = webView.getEntry();

        if (entry.hasContent()) {
            log.debug("Entry content for #gallery #activity is present.");
            performHapticFeedback(webView);
            GalleryHelper.kickOff(webView.getContext(), entry, positionToGoTo);

        } else {
            log.debug("Entry content for #gallery #activity needs loading.");
            entry.loadAsynchronous().onDidLoad(() -> {
                if (webView.isShown()) {
                    performHapticFeedback(webView);
                }
                GalleryHelper.kickOff(webView.getContext(), entry, positionToGoTo);
            });
            entry.ensureLoading();
        }
    }

    public void navigateToSubFeed(WebView view, String url) {
        final int index = url.lastIndexOf(FRAGMENT_NAVIGATE_TO_SUBFEED);

        final Bundle bundle = new Bundle();
        final String urlWithoutFragment = url.substring(0, index);
        bundle.putString(Feed.KEY_FEED_URLSTRING, urlWithoutFragment);

        final Intent intent = new Intent();
        intent.setClass(view.getContext(), EntryListActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtras(bundle);
        log.debug("Starting #activity for sub-#feed: {}", urlWithoutFragment);
        view.getContext().startActivity(intent);
    }
}
