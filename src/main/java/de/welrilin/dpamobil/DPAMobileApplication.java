/*
 * Boots the app process and holds the state that the rest of it shares. onCreate registers this
 * instance as the process-wide singleton, then sets up logging, date-format defaults, stored
 * credentials and the domain layer. It also warms the lazily built caches, broadcasters and header
 * value, and wires observers and the push library. Activities and connection code reach this
 * shared state through getInstance(), which only works once onCreate has run. Screen-on and
 * channel-set notifications come in through update(), which chooses between a deep refresh, a
 * shallow refresh or restarting the event source. The home feed's section order is kept in the
 * private preferences file as indexed URL keys plus a count key.
 */
package de.welrilin.dpamobil;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import de.welrilin.domain.Domain;
import de.welrilin.domain.asynctasks.LoaderTaskFactoryInterface;
import de.welrilin.domain.asynctasks.MainRunnableFactoryInterface;
import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.json.ParsedDatesCache;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.HttpURLConnectionVisitor;
import de.welrilin.domain.loadable.Loadable;
import de.welrilin.domain.sse.EventProcessor;
import de.welrilin.domain.sse.SseChannelCollector;
import de.welrilin.domain.sse.SsePolicy;
import de.welrilin.domain.utils.AtomicHelper;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.adapter.ImageDescriptionResolver;
import de.welrilin.dpamobil.broadcastreceivers.ObservableMinuteTick;
import de.welrilin.dpamobil.broadcastreceivers.ObservableScreenState;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.loadables.AndroidLoaderTask;
import de.welrilin.dpamobil.sse.AndroidEventSource;
import de.welrilin.dpamobil.sse.PeriodicWatchDogService;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageCache;
import de.welrilin.dpamobil.util.BitmapScaler;
import de.welrilin.dpamobil.util.BitmapScalerAndRounder;
import de.welrilin.dpamobil.util.Broadcaster;
import de.welrilin.dpamobil.util.DispatchMain;
import de.welrilin.dpamobil.util.Fix;
import de.welrilin.dpamobil.util.RelativeDateFormatter;
import de.welrilin.dpamobil.util.Utils;

import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Observer so that notifications from the screen-state, minute-tick and both SSE
 * channel collectors all go to update().
 */
public class DPAMobileApplication extends Application implements Observer {

    public static final long KB_FACTOR                   = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes; logStatistics divides by it, so 268,435,456 bytes is reported
     * as 256.
     */
    public static final long MB_FACTOR                   = KB_FACTOR * 1024;
    public static final long SECONDS_MS_FACTOR           = 1000;
    /**
     * 60,000 ms; refreshOnScreenOn multiplies the configured minutes by it before comparing
     * timestamps.
     */
    public static final long MINUTE_MS_FACTOR            = 60 * SECONDS_MS_FACTOR;
    /**
     * Header name that the connection visitor adds to every request, with the value from
     * getXDNLApp().
     */
    public static final String X_DNL_APP_HEADER          = "X-DNL-App";
    /**
     * The package name is joined without a separator, giving
     * "de.welrilin.dpamobilNotificationDeepRefresh".
     */
    public static final String NOTIFICATION_DEEP_REFRESH    = DPAMobileApplication.class.getPackage().getName() + "NotificationDeepRefresh";
    /**
     * Built the same way as the deep-refresh name; passed as the notification name to
     * Broadcaster.broadcast by shallowRefresh.
     */
    public static final String NOTIFICATION_SHALLOW_REFRESH = DPAMobileApplication.class.getPackage().getName() + "NotificationShallowRefresh";
    public static final String NOTIFICATION_SELECTION_CHANGED = DPAMobileApplication.class.getPackage().getName() + "NotificationSelectionChanged";
    /**
     * Combined by preferencesKeyFor as prefix + this + index, so the home feed's first section is
     * stored under "HOME_PREF_SECTION_URLSTRING_0".
     */
    protected static final String PREFS_SECTION_URLSTRING = "PREF_SECTION_URLSTRING_";
    /**
     * Every key starting with this prefix, the count key included, is removed by
     * putSectionOrderToPreferences before the new order is written.
     */
    protected static final String PREFS_HOME_PREFIX = "HOME_";
    protected static final String PREFS_SECTIONS_COUNT = "PREF_SECTIONS_COUNT";
    /**
     * Set by onCreate; while it is null, getInstance() throws.
     */
    protected static DPAMobileApplication singleton;

    /**
     * Filled on the first call to getSharedWebViewCachePath and returned unchanged afterwards.
     */
    private String sharedWebViewCachePath = null;
    /**
     * This and the next two references start empty and are filled through AtomicHelper from the
     * supplier each getter passes.
     */
    private final AtomicReference<DisplayMetrics> displayMetricsReference = new AtomicReference<>();
    private final AtomicReference<ObservableMinuteTick> minuteTickReference = new AtomicReference<>();
    private final AtomicReference<ObservableScreenState> screenStateReference = new AtomicReference<>();
    /**
     * Built once by getXDNLApp; onCreate warms it so connections find it already set.
     */
    private String xDnlApp = null;
    private ImageDescriptionResolver iconResolver = null;
    private ImageCache galleryImageCache = null;
    private ImageCache iconImageCache = null;
    private Broadcaster<Entry> selectionBroadcaster = null;
    private Broadcaster<EntryListActivity> refreshBroadcaster = null;
    protected Logger log;
    /**
     * Stays empty until getEventSource runs; hasEventSource reads it without creating anything.
     */
    private final AtomicReference<AndroidEventSource> eventSourceReference = new AtomicReference<>();
    /**
     * Assigned in initDomain; both Domain.init and every AndroidEventSource built by
     * getEventSource receive this instance.
     */
    protected HttpURLConnectionVisitor connectionVisitor;

    /**
     * Appends "/SharedWebViewCache" to the app's cache directory and creates the directories if
     * they are missing. The result of mkdirs is only logged, so the path is stored and returned
     * even if creation failed. The null check is not synchronized; onCreate calls this early so
     * the value is normally set before other callers arrive.
     */
    public String getSharedWebViewCachePath() {
        if (this.sharedWebViewCachePath == null) {
            File cache = new File(this.getBaseContext().getCacheDir().getAbsolutePath()
                    + "/SharedWebViewCache");

            if (!cache.exists()) {
                log.debug("#creating #cache dir");
                boolean created = cache.mkdirs();
                log.debug("#creating #cache dirs OK: {}", created);
            }

            this.sharedWebViewCachePath = cache.getPath();
            log.info("Shared app #cache path is: {}", this.sharedWebViewCachePath);

        }
        return this.sharedWebViewCachePath;
    }

    /**
     * Throws IllegalStateException when called before onCreate has stored the instance, for
     * example from code that runs during class loading.
     */
    public static DPAMobileApplication getInstance() {
        if (DPAMobileApplication.singleton != null) {
            return DPAMobileApplication.singleton;
        }
        throw new IllegalStateException("Singleton cannot be accessed before OnCreate-call.");
    }

    /**
     * Overwrites the field without any check; the duplicate guard in onCreate only inspects the
     * field before calling this.
     */
    public static void setInstance(final DPAMobileApplication instance) {
        DPAMobileApplication.singleton = instance;
    }

    /**
     * The supplier fills a new DisplayMetrics from the window service's default display. Its
     * density feeds getMaxDisplayScale and, through it, every icon pixel size.
     */
    public DisplayMetrics getDisplayMetrics() {
        return AtomicHelper.atomicGetOrCompute(this, this.displayMetricsReference, () -> {
            final DisplayMetrics metrics = new DisplayMetrics();
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            this.log.debug("Display #scale is: {}", metrics.density);
            return metrics;
        });
    }

    /**
     * The tick object gets this application as its context; onCreate observes it only in debug
     * builds.
     */
    public ObservableMinuteTick getMinuteTick() {
        return AtomicHelper.atomicGetOrCompute(this, this.minuteTickReference, () -> new ObservableMinuteTick(DPAMobileApplication.this));
    }

    /**
     * onCreate registers this application as an observer of the returned object, so its screen-on
     * notifications reach update().
     */
    public ObservableScreenState getScreenState() {
        return AtomicHelper.atomicGetOrCompute(this, this.screenStateReference, () -> new ObservableScreenState(DPAMobileApplication.this));
    }

    /**
     * Fixed to POLL. EventProcessor, AndroidEventSource and update() all read it, and update()
     * only acts on channel changes from this policy's collector, not on the PUSH collector's.
     */
    public SsePolicy getSsePolicy() {
        return SsePolicy.POLL;
    }

    /**
     * Width in dip from an integer resource; callers multiply it by getMaxDisplayScale to get
     * pixels.
     */
    public int getIconWidth() {
        return getResources().getInteger(R.integer.icon_width_dip);
    }

    public int getIconHeight() {
        return getResources().getInteger(R.integer.icon_width_dip);
    }

    /**
     * Radii are read as integers and widened to float; getIconImageCache scales them by the capped
     * density, just as it scales the icon size.
     */
    public float getIconCornerRadiusX() {
        return getResources().getInteger(R.integer.icon_corner_radius_x_dip);
    }

    public float getIconCornerRadiusY() {
        return getResources().getInteger(R.integer.icon_corner_radius_y_dip);
    }


    /**
     * A device with density 3.0 yields 2, one with density 1.5 yields 1.5, so scaled icon bitmaps
     * are at most twice their dip size.
     */
    public float getMaxDisplayScale() {
        // Display density, capped at 2.
        return Math.min(2f, getDisplayMetrics().density);
    }

    /**
     * Final, so the start-up order below cannot be overridden. The singleton is stored before
     * super.onCreate so that code reached from there can already call getInstance().
     */
    @Override
    public final void onCreate() {
        // A second call on the same process throws instead of replacing the stored instance.
        if (DPAMobileApplication.singleton != null) {
            throw new IllegalStateException("Singleton exists before onCreate-call");
        }

        setInstance(this);

        super.onCreate();

        // log stays null until initLogging runs, and each later step logs through it, so this call
        // must come first.
        initLogging();
        initDateFormatting();
        // Must come before initUrbanAirShip, which enables or disables push depending on whether
        // the credentials still hold their initial values.
        initCredentials();
        initDomain();
        this.getSharedWebViewCachePath();      // warm up cache
        this.getIconResolver();                // warm up cache
        this.getIconImageCache();               // warm up cache
        this.getGalleryImageCache();            // warm up cache
        this.getSelectionBroadcaster();
        this.getRefreshBroadcaster();
        getXDNLApp();

        // Standard java.net properties: keep HTTP connections alive for reuse and keep up to 10
        // idle connections per destination.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "10");

        // The minute tick is observed only in debug builds; update() has no branch for its
        // notifications, so each one ends at the "not handled" log line.
        if (Utils.isDebug()) {
            this.getMinuteTick().addObserver(this);
        }

        this.getScreenState().addObserver(this);

        // Both collectors are observed, but update() restarts the event source only for the
        // collector belonging to getSsePolicy().
        SsePolicy.PUSH.getChannelCollector().addObserver(this);
        SsePolicy.POLL.getChannelCollector().addObserver(this);

        initUrbanAirShip();
    }

    /**
     * The logger name is taken from a string resource, so each build's logs use the tag configured
     * for it.
     */
    public void initLogging() {
        this.log = LoggerFactory.getLogger(getResources().getString(R.string.app_logtag));
        this.log.info("*** Application Start ***");
    }

    public HttpURLConnectionVisitor getConnectionVisitor() {
        return connectionVisitor;
    }

    /**
     * getEventSource reads this field when it builds the source, so replacing the visitor later
     * only affects sources created afterwards.
     */
    public void setConnectionVisitor(final HttpURLConnectionVisitor connectionVisitor) {
        this.connectionVisitor = connectionVisitor;
    }


    /**
     * Builds "Android, <packageName>, <versionName>" once and caches it. A missing package or
     * version name is logged and its part left out. If the package lookup fails, "(Package???)" is
     * appended with no separator, which gives "Android(Package???)". The null check is not
     * synchronized; onCreate calls this early.
     */
    public String getXDNLApp() {
        if (this.xDnlApp == null) {
            final PackageManager manager = this.getPackageManager();
            final StringBuilder sBuilder = new StringBuilder();

            sBuilder.append("Android");

            try {
                final PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                if (info.packageName != null) {
                    sBuilder.append(", ").append(info.packageName);
                } else {
                    this.log.error("No package name found while building X-DNL-App");
                }
                if (info.versionName != null) {
                    sBuilder.append(", ").append(info.versionName);
                } else {
                    this.log.error("No version name found while building X-DNL-App");
                }
            } catch (final PackageManager.NameNotFoundException e) {
                this.log.error("Package access failed", e);
                sBuilder.append("(Package???)");
            }
            this.xDnlApp = sBuilder.toString();
            this.log.info("Using HTTP-Header {}={}", X_DNL_APP_HEADER, this.xDnlApp);
        }
        return this.xDnlApp;
    }


    /**
     * Reads the store TTL and both timeouts from resources once; the anonymous visitor captures
     * these values. The same loader task factory is passed for both factory parameters of
     * Domain.init. The parsed-date cache limit is set after the domain is initialised.
     */
    public void initDomain() {
        this.log.debug("Initializing #domain.");
        final MainRunnableFactoryInterface mainRunnableFactory = DispatchMain::run;

        final int ttlMs = getResources().getInteger(R.integer.loadable_store_default_ttl_ms);
        final int connectionTimeout = getResources().getInteger(R.integer.timeout_connection_ms);
        final int socketTimeout = getResources().getInteger(R.integer.timeout_socket_ms);

        // The credentials are fetched again on every visit, so changes to them apply to the next
        // connection. The auth header is added only when the URL host equals the credentials host
        // exactly, while timeouts and the app header are set on every connection.
        setConnectionVisitor(new HttpURLConnectionVisitor() {
            @Override
            public void visit(final HttpURLConnection connection) {
                final ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
                if (connection.getURL().getHost().equals(credentials.getHost())) {
                    connection.setRequestProperty(credentials.getAuthHeaderField(), credentials.getAuthHeaderValue());
                }
                connection.setReadTimeout(socketTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.addRequestProperty(X_DNL_APP_HEADER, DPAMobileApplication.this.getXDNLApp());
            }

            @Override
            public void visit(final HttpURLConnection connection, final Loadable loadable) {
                this.visit(connection);
            }
        });

        final LoaderTaskFactoryInterface loaderTaskFactory = AndroidLoaderTask::new;
        Domain.init(mainRunnableFactory,
                ttlMs,
                getConnectionVisitor(),
                loaderTaskFactory,
                loaderTaskFactory
        );
        ParsedDatesCache.setMaxSize(getResources().getInteger(R.integer.parsed_date_cache_size));
    }

    /**
     * The system property is set before any relative date is formatted. With readAgain false,
     * setDefaultValues writes the XML defaults only when they have not been applied before, so
     * user choices are kept.
     */
    public void initDateFormatting() {
        System.setProperty(RelativeDateFormatter.KEY_DEFAULT_USE_SECONDS, "false");
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }


    /**
     * Loads the stored credentials from the private preferences file, then installs them as the
     * process-wide default Authenticator, which java.net asks when a server demands
     * authentication.
     */
    public void initCredentials() {
        final SharedPreferences preferences = this.getPreferences();
        final ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
        credentials.readFromPreferences(preferences);
        Authenticator.setDefault(credentials);
    }

    /**
     * Synchronized so concurrent callers do not interleave. It returns without change when the
     * push library is not used or the credentials still hold their initial values. It only
     * switches push on when it is off and never switches it off.
     */
    public synchronized void enableUrbanAirShip() {
        if (!Utils.useUrbanAirship()) {
            this.log.debug("No #push notifications. #ua not used.");
            return;
        }
        final ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
        if (credentials.hasInitialValues()) {
            this.log.debug("Initial credentials given. #ua #push not enabled.");
            return;
        }
        this.log.debug("Enabling #ua #push notifications.");
        final PushManager pushManager = UAirship.shared().getPushManager();
        if (!pushManager.isPushEnabled()) {
            pushManager.setPushEnabled(true);
            pushManager.setUserNotificationsEnabled(true);
        }
    }


    /**
     * In debug builds with an empty development key, the production key and secret are used as the
     * development pair. Otherwise the development pair is used as configured. Production mode is
     * set only for non-debug builds that use the push library, delivery is limited to the "gcm"
     * transport, and analytics are turned off.
     */
    private AirshipConfigOptions getUrbanAirshipConfigOptions() {
        final Resources resources = getResources();
        final String key = resources.getString(R.string.urban_airship_development_app_key);
        final String secret = resources.getString(R.string.urban_airship_development_app_secret);
        final String keyProd = resources.getString(R.string.urban_airship_production_app_key);
        final String secretProd = resources.getString(R.string.urban_airship_production_app_secret);

        String usedKey, usedSecret;
        if (Utils.isDebug() && key.isEmpty()) {
            Fix.me("#ua #development app key undefined, using #production key");
            usedKey = keyProd;
            usedSecret = secretProd;
        } else {
            usedKey = key;
            usedSecret = secret;
        }

        final AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
        builder.setInProduction(
                !Utils.isDebug()
                        && Utils.useUrbanAirship()
        )
                .setAllowedTransports(new String[]{"gcm"});
        builder
                .setGcmSender(resources.getString(R.string.urban_airship_gcm_sender));

        builder
                .setDevelopmentAppKey(usedKey)
                .setDevelopmentAppSecret(usedSecret)
                .setProductionAppKey(keyProd)
                .setProductionAppSecret(secretProd)
                .setAnalyticsEnabled(false);
        return builder.build();
    }

    /**
     * Returns at once when the push library is not used. The takeOff callback installs a
     * notification factory with the accent color and notification icon. Push is then set from the
     * credentials, so a fresh install with initial credentials starts with push off until
     * enableUrbanAirShip runs.
     */
    protected void initUrbanAirShip() {
        if (!Utils.useUrbanAirship()) {
            return;
        }

        final AirshipConfigOptions options = this.getUrbanAirshipConfigOptions();

        this.log.debug("Disabling #ua #push notifications.");

        UAirship.takeOff(this, options, takeOffInfo -> {
            final DefaultNotificationFactory factory = new DefaultNotificationFactory(getApplicationContext());
            factory.setColor(ContextCompat.getColor(DPAMobileApplication.this, R.color.accent_color_solid));
            factory.setSmallIconId(R.drawable.ic_notification);
            takeOffInfo.getPushManager().setNotificationFactory(factory);
        });
        // Push is only enabled once the credentials differ from the initial ones.
        final boolean pushEnabled = !ApplicationCredentials.getDefaultInstance().hasInitialValues();
        UAirship.shared().getPushManager().setPushEnabled(pushEnabled);
        UAirship.shared().getPushManager().setUserNotificationsEnabled(pushEnabled);

        final String channelId = UAirship.shared().getPushManager().getChannelId();
        this.log.debug("#ua #channelId is: {} (maybe null on first run)", channelId);
    }

    /**
     * Debug builds start from a separate URL resource, so test and release servers can be
     * configured independently.
     */
    public String getStartUrlString() {
        final String startupUrl;
        if (Utils.isDebug()) {
            startupUrl = getResources().getString(R.string.startup_url_debug);
        } else {
            startupUrl = getResources().getString(R.string.startup_url);
        }
        return startupUrl;
    }


    /**
     * A named private file from a string resource. It is separate from the default shared
     * preferences that isPreferenceOkayForRefresh and isPreferenceOkayForPolling read.
     */
    public SharedPreferences getPreferences() {
        return this.getSharedPreferences(
                getResources().getString(R.string.prefs_name),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Writes the credentials back into the same file that initCredentials reads at start-up.
     */
    public void savePreferences() {
        final SharedPreferences preferences = this.getPreferences();
        final ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
        credentials.saveToPreferences(preferences);
    }


    /**
     * Only the home feed gets a prefix. Any other feed yields null, which the read and write
     * methods check so that they skip such feeds.
     */
    public String prefixForFeed(final Feed feed) {
        if (feed.isHomeFeed()) {
            return PREFS_HOME_PREFIX;
        } else {
            return null;
        }
    }

    /**
     * For the home feed and index 2 this gives "HOME_PREF_SECTION_URLSTRING_2".
     */
    public String preferencesKeyFor(final Feed feed, final int index) {
        return prefixForFeed(feed) + PREFS_SECTION_URLSTRING + index;
    }

    /**
     * For the home feed this gives "HOME_PREF_SECTIONS_COUNT".
     */
    public String preferencesCountKeyFor(final Feed feed) {
        return prefixForFeed(feed) + PREFS_SECTIONS_COUNT;
    }


    /**
     * Reads the count (0 when absent, giving an empty list), then each indexed key in order.
     * Missing or malformed entries are logged and skipped, so the list can be shorter than the
     * count. A feed without a prefix always gets an empty list.
     */
    public List<URL> getSectionOrderFromPreferences(final Feed feed) {
        this.log.debug("Reading preferences.");

        final SharedPreferences preferences = getPreferences();
        final List<URL> list = new ArrayList<>();

        if (prefixForFeed(feed) != null) {
            final int count = preferences.getInt(preferencesCountKeyFor(feed), 0);

            for (int i = 0; i < count; i++) {
                final String key = preferencesKeyFor(feed, i);
                final String urlString = preferences.getString(key, null);
                if (urlString != null) {
                    try {
                        final URL url = new URL(urlString);
                        list.add(url);
                        this.log.debug("Added feed url {} from preferences.", url);
                    } catch (final MalformedURLException e) {
                        this.log.error("Malformed URL: {}.", urlString);
                    }
                } else {
                    this.log.error("Could find key {} in shared preferences.", key);
                }
            }
        }

        this.log.debug("Returning a set of {} urls.", list.size());
        return list;
    }

    /**
     * Does nothing for feeds without a prefix. Removing every prefixed key first means a shrinking
     * order leaves no stale entries: going from 5 sections to 3 drops indices 3 and 4. apply()
     * writes the changes asynchronously.
     */
    public void putSectionOrderToPreferences(final Feed feed) {
        if (prefixForFeed(feed) != null) {
            this.log.debug("Writing #preferences.");
            final SharedPreferences preferences = this.getPreferences();
            final SharedPreferences.Editor editor = preferences.edit();

            // The loop iterates over a copy of the key names rather than over the map that getAll
            // returned.
            final List<String> keys = new ArrayList<>(preferences.getAll().keySet());
            for (final String key : keys) {
                if (key.startsWith(prefixForFeed(feed))) {
                    editor.remove(key);
                }
            }

            final List<URL> urls = feed.getSectionOrderAsOfUser();
            final int count = urls.size();

            editor.putInt(preferencesCountKeyFor(feed), count);
            for (int i = 0; i < count; i++) {
                final URL url = urls.get(i);
                editor.putString(preferencesKeyFor(feed, i), url.toExternalForm());
                this.log.debug("Added feed url {} to preferences.", url);
            }
            editor.apply();

            this.log.debug("Flushed a set of {} urls.", count);
        }
    }


    /**
     * Pixel size is the dip size times the capped density, truncated by the int cast; a 48-dip
     * icon on a density-3 device becomes 2 * 48 = 96 pixels. The cache size comes from a resource.
     */
    public ImageDescriptionResolver getIconResolver() {
        if (this.iconResolver == null) {
            final float scaleX = getMaxDisplayScale();
            final float scaleY = getMaxDisplayScale();

            final int width = (int) (scaleX * getIconWidth());
            final int height = (int) (scaleY * getIconHeight());

            final int cacheSize = getResources().getInteger(R.integer.icon_resolver_cache_size);
            this.iconResolver = new ImageDescriptionResolver(cacheSize, width, height, true);
        }
        return this.iconResolver;
    }

    /**
     * The size in MB is parsed from a string resource, so fractions are allowed, and a non-numeric
     * value throws NumberFormatException. The identity scaler stores gallery bitmaps unchanged.
     */
    public ImageCache getGalleryImageCache() {
        if (this.galleryImageCache == null) {
            final float galleryImageCacheSizeMB = Float.parseFloat(getResources().getString(R.string.galleryImageCacheSizeMB));
            final BitmapScaler scaler = input -> input;
            this.galleryImageCache = new ImageCache(
                    galleryImageCacheSizeMB,
                    2,
                    scaler
            );
        }
        return this.galleryImageCache;
    }


    /**
     * The scaler's target size and corner radii use the same capped density as the icon resolver,
     * so cached icons match the size the resolver requests. The processor count fills the same
     * argument that the gallery cache sets to 2.
     */
    public ImageCache getIconImageCache() {
        if (this.iconImageCache == null) {
            final float iconImageCacheSizeMB = Float.parseFloat(getResources().getString(R.string.iconImageCacheSizeMB));
            final BitmapScalerAndRounder scaler = new BitmapScalerAndRounder((int) (getIconWidth() * getMaxDisplayScale()), (int) (getIconHeight() * getMaxDisplayScale()), getIconCornerRadiusX() * getMaxDisplayScale(), getIconCornerRadiusY() * getMaxDisplayScale());
            this.iconImageCache = new ImageCache(
                    iconImageCacheSizeMB,
                    Runtime.getRuntime().availableProcessors(),
                    scaler
            );
        }
        return this.iconImageCache;
    }

    /**
     * Integer division truncates, so 1.9 MB is reported as 1. availMem is the system-wide
     * available memory reported by ActivityManager, unlike the three heap figures from Runtime.
     */
    public void logStatistics() {
        final Runtime runtime = Runtime.getRuntime();
        final long maxMB = runtime.maxMemory() / MB_FACTOR;
        final long allocatedMB = runtime.totalMemory() / MB_FACTOR;
        final long freeMB = runtime.freeMemory() / MB_FACTOR;

        final ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mInfo);
        final long availMB = mInfo.availMem / MB_FACTOR;

        this.log.debug("#memory in MB, #maxMem={} #allocatedMem={} #freeMem={} #availMem={}", maxMB, allocatedMB, freeMB,
                availMB);

        final int count = this.getRefreshBroadcaster().countObservers();
        this.log.debug("Number of #observers for #refresh actions: {}", count);
    }

    @Override
    public void onTrimMemory(final int level) {
        this.log.debug("Trimming #memory.");
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            Feed.Store.expire();
            Feed.Store.compact();
            ParsedDatesCache.clear();

            getIconImageCache().trimToSizeInMB(1);
            getGalleryImageCache().trimToSizeInMB(1);
            getIconResolver().clearCache();
        }

        // Runs after the 1 MB trim above, so a critical level ends at 0.5 MB.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            getIconImageCache().trimToSizeInMB(.5f);
            getGalleryImageCache().trimToSizeInMB(.5f);
        }

        if (level == TRIM_MEMORY_MODERATE) {
            getIconImageCache().trimToSizeInMB(2);
            getGalleryImageCache().trimToSizeInMB(2);
        }

        if (level == TRIM_MEMORY_UI_HIDDEN) {
            getIconImageCache().trimToSizeInMB(5);
            getGalleryImageCache().trimToSizeInMB(5);
        }

        super.onTrimMemory(level);

        if (Utils.isDebug()) {
            this.logStatistics();
        }
    }

    /**
     * Returns false when there is no active network; a connection that is still being set up
     * counts as available.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }


    /**
     * Created lazily without synchronization; onCreate calls both broadcaster getters so later
     * callers get the instances already built.
     */
    public Broadcaster<Entry> getSelectionBroadcaster() {
        if (this.selectionBroadcaster == null) {
            this.selectionBroadcaster = new Broadcaster<>();
        }
        return this.selectionBroadcaster;
    }

    public Broadcaster<EntryListActivity> getRefreshBroadcaster() {
        if (this.refreshBroadcaster == null) {
            this.refreshBroadcaster = new Broadcaster<>();
        }
        return this.refreshBroadcaster;
    }

    /**
     * Reads the default shared preferences and falls back to true when the user never changed the
     * setting.
     */
    public boolean isPreferenceOkayForRefresh() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getResources().getString(R.string.pref_refresh_on_screen_on), true);
    }

    /**
     * Needs both a network and the preference. It compares the latest screen change with the one
     * before it. With, say, 10 minutes configured and the screen off for 12, 720,000 ≥ 600,000 ms
     * triggers a deep refresh. Otherwise, if an event source exists, a shallow refresh follows
     * when the screen-on time is at least the configured seconds after the source last opened.
     * Nothing happens while either screen date is null.
     */
    public void refreshOnScreenOn() {
        if (!isNetworkAvailable()) {
            this.log.debug("No #network. No automatic #refresh.");
            return;
        }

        if (!isPreferenceOkayForRefresh()) {
            this.log.debug("No #preference for automatic #refresh.");
            return;
        }

        final ObservableScreenState screenState = this.getScreenState();
        final Date lastOn = screenState.getLastChangedDate();
        final Date previousChange = screenState.getPreviousChangedDate();

        if (lastOn != null && previousChange != null) {
            // The int from getInteger is multiplied by a long constant, so the product is computed
            // as a long and cannot overflow int.
            if (lastOn.getTime() - previousChange.getTime() >= getResources().getInteger(R.integer.refresh_on_screen_on_minutes) * MINUTE_MS_FACTOR) {
                this.log.debug("Broadcasting a deep #refresh.");
                this.deepRefresh();
            } else {
                this.log.debug("Deep #refresh #time not reached.");
                if (this.hasEventSource()) {
                    final Date lastSSE = this.getEventSource().getLastOpenedDate();
                    // A source that has been created but never opened gives no reference time, so
                    // no shallow refresh is made.
                    if (lastSSE == null) {
                        return;
                    }
                    if (lastOn.getTime() - lastSSE.getTime() >= getResources().getInteger(
                            R.integer.restartsse_on_screen_on_seconds) * SECONDS_MS_FACTOR) {
                        this.log.debug("Will #shallow #refresh #feeds on screen #on.");
                        this.shallowRefresh();
                    } else {
                        this.log.debug("#shallow #refresh #time not reached.");
                    }
                }
            }
        }
    }

    /**
     * Clears the icon resolver cache before notifying, so receivers reload icons. The two refresh
     * methods differ only in the notification name they broadcast, with a null payload.
     */
    public void shallowRefresh() {
        getInstance().getIconResolver().clearCache();
        final Broadcaster<EntryListActivity> broadcaster = this.getRefreshBroadcaster();
        broadcaster.broadcast(this, NOTIFICATION_SHALLOW_REFRESH, null);
    }

    public void deepRefresh() {
        getInstance().getIconResolver().clearCache();
        final Broadcaster<EntryListActivity> broadcaster = this.getRefreshBroadcaster();
        broadcaster.broadcast(this, NOTIFICATION_DEEP_REFRESH, null);
    }

    /**
     * The source is created only when the polling preference is on and none exists yet; creating
     * it also starts the watchdog service.
     */
    public void eventuallyStartEventSource() {
        if (this.isPreferenceOkayForPolling() && !this.hasEventSource()) {
            this.log.info("Created #sse #event source.");
            this.getEventSource();
        }
    }

    /**
     * Goes through getEventSource, so it creates the source if none exists, whatever the polling
     * preference says.
     */
    public void restartEventSource(final URL url, final String lastEventId) {
        this.getEventSource().restart(url, lastEventId);
    }

    public boolean hasEventSource() {
        return AtomicHelper.atomicGet(this, this.eventSourceReference) != null;
    }

    /**
     * The supplier builds the source from the visitor set by initDomain and a new EventProcessor
     * using the same policy, and it starts PeriodicWatchDogService as it runs. initDomain must
     * therefore have run before the first call.
     */
    public AndroidEventSource getEventSource() {
        return AtomicHelper.atomicGetOrCompute(this, this.eventSourceReference, () -> {
            final AndroidEventSource result = new AndroidEventSource(
                    this.getConnectionVisitor(),
                    new EventProcessor(getSsePolicy()),
                    this.getSsePolicy()
            );
            startService(new Intent(DPAMobileApplication.this, PeriodicWatchDogService.class));
            return result;
        });
    }


    /**
     * Reads the default shared preferences; a setting that was never stored counts as enabled.
     */
    public boolean isPreferenceOkayForPolling() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        final boolean enabled = preferences.getBoolean(getResources().getString(R.string.pref_sse_polling), true);
        this.log.debug("#sse #polling preference: {}", enabled);
        return enabled;
    }

    @Override
    public void update(final Observable o, final Object arg) {
        if (arg == SseChannelCollector.NOTIFICATION_CHANNEL_SET_CHANGE) {
            final SseChannelCollector collector = getSsePolicy().getChannelCollector();
            if (o == collector) {
                this.log.debug("#sse #restart signal by #channel collector");
                this.restartEventSource(
                        collector.getLastUrl(),
                        collector.getLastEventId()
                );
                return;
            }
        }
        if (arg == ObservableScreenState.NOTIFICATION_SCREEN_ON) {
            if (o == this.getScreenState()) {
                this.refreshOnScreenOn();
                return;
            }
        }
        this.log.debug("Aspect #data not handled");
    }

    /**
     * LOAD_DEFAULT lets WebView use cached resources while they are valid and the network
     * otherwise.
     */
    public int getWebViewCacheMode() {
        return WebSettings.LOAD_DEFAULT;
    }


}
