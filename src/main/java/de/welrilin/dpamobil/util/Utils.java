package de.welrilin.dpamobil.util;

import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class with util methods.
 */
public class Utils {

    /**
     * The logger.
     */
    protected static Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * Name of "user" build.
     */
    protected static final String BUILD_TYPE_USER = "user"; //$NON-NLS-1$

    /**
     * Flag indicating whether we are in a debug version or not.
     */
    protected static final boolean IS_DEBUG = BUILD_TYPE_USER.equals(Build.TYPE)
        && (0 != (DPAMobileApplication.getInstance().getApplicationContext().getApplicationInfo().flags &
        ApplicationInfo.FLAG_DEBUGGABLE));

    /**
     * Flag indicating whether we use the Urban Airship library or not.
     */
    protected static Boolean useUrbanAirShip = null;

    /**
     * Private Ctor.
     */
    private Utils() {
    }

    /**
     * Returns if we are currently in a debug build.
     * 
     * @return If we are currently in a debug build.
     */
    public static boolean isDebug() {
        // Evaluated once when the class loads, so DPAMobileApplication must already have an
        // instance by then. True only when Build.TYPE is "user" and the application carries
        // FLAG_DEBUGGABLE.
        return IS_DEBUG;
    }

    /**
     * Returns if the current {@link Thread} is the main thread or not.
     * 
     * @return If we are currently on the main thread or not.
     */
    public static boolean currentThreadIsMainThread() {
        // Compares thread identity, so this is true only on the thread that owns the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Parses the query string.
     * 
     * @param qs The qyery string.
     * 
     * @return The unmodifiable map of decoded values, empty if <code>qs</code> is <code>null</code>.
     */
    public static Map<String, String> parseQueryString(final String qs) {
        if (qs == null) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<String, String>();

        // Example: "a=1&b=x%20y" gives {a=1, b=x y}. An empty string splits into one empty part,
        // so it yields an empty map.
        for (String param : qs.split("&")) { //$NON-NLS-1$ //$COMMON_WORD$
            // Parts without exactly one "=" are dropped. "a", "a=" (split removes the trailing
            // empty part) and "a=b=c" all give no entry. A repeated key keeps its last value.
            String[] values = param.split("="); //$NON-NLS-1$ //$COMMON_WORD$
            if (2 == values.length) {
                result.put(Uri.decode(values[0]), Uri.decode(values[1]));
            }
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Converts the given DIP value to pixels.
     * 
     * @param dip The DIP value to convert.
     * 
     * @return The converted value in pixels.
     */
    public static float dipToPx(final float dip) {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        // Scales by display density. At density 2.0, 8 dip gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, app.getDisplayMetrics());
    }

    /**
     * Returns if the we are to use the UrbanAirShip library.
     * 
     * @return If we are to use this library or not.
     */
    public static boolean useUrbanAirship() {
        // Read from resources on the first call, then cached. There is no locking, so concurrent
        // first calls may each read the resource.
        if (useUrbanAirShip == null) {
            useUrbanAirShip =
                DPAMobileApplication.getInstance().getResources().getBoolean(R.bool.useUrbanAirship);
        }
        return useUrbanAirShip.booleanValue();
    }

    /**
     * Starts a beep for the DTMF code '0'.
     */
    public static void beepDTMF0() {
        log.debug("#beep #dtmf0"); //$NON-NLS-1$
        // Each call creates its own generator and releases it when the tone ends. The tone plays
        // for 100 ms on the alarm stream at maximum volume.
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_DTMF_0, 100);
        new Handler(Looper.getMainLooper()).postDelayed(tg::release, 100);
    }

    /**
     * Starts a beep for the DTMF code '1'.
     */
    public static void beepDTMF1() {
        log.debug("#beep #dtmf1"); //$NON-NLS-1$
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_DTMF_1, 100);
        new Handler(Looper.getMainLooper()).postDelayed(tg::release, 100);
    }

    /**
     * Starts a beep for the DTMF code '2'.
     */
    public static void beepDTMF2() {
        log.debug("#beep #dtmf2"); //$NON-NLS-1$
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_DTMF_2, 100);
        new Handler(Looper.getMainLooper()).postDelayed(tg::release, 100);
    }
}
