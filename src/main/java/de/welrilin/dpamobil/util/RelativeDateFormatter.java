package de.welrilin.dpamobil.util;

import android.content.res.Resources;
import android.util.SparseArray;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces relative date (and time) Strings.
 * <h3>Instructions</h3>
 * <ol>
 * <li>Localise the current {@link RelativeDateFormatter} by modifying the
 *     values of the respective <tt>R.string.relative_time_*</tt> resources.
 *     These values are {@link DecimalFormat} patterns.</li>
 * </ol>
 */
public class RelativeDateFormatter
{
    protected static final Logger log = LoggerFactory.getLogger(RelativeDateFormatter.class);

    // ======================================================================

    public static final boolean DEFAULT_USE_SECONDS = true;

    /**
     * The key of the {@linkplain System#getProperty(String, String)}-&nbsp;property
     * that may be set in order to determine the default value. A constant expression, so that
     * setting the property does not load this class, which reads it, first.
     */
    public static final String KEY_DEFAULT_USE_SECONDS = "de.welrilin.dpamobil.util.RelativeDateFormatter.DefaultUseSeconds";

    /**
     * Whether seconds are used by default, {@linkplain #DEFAULT_USE_SECONDS} if not set.
     * This may be set by setting the system property {@link #KEY_DEFAULT_USE_SECONDS}
     * to either {@code "true"} or {@code "false"}.
     */
    public static final boolean USE_SECONDS;
    static
    {
        // Read once when the class loads, so later changes to the property have no effect. Any
        // value other than "true", ignoring case, means false.
        final String defaultUseSeconds = System.getProperty(KEY_DEFAULT_USE_SECONDS, String.valueOf(DEFAULT_USE_SECONDS));
        USE_SECONDS = Boolean.parseBoolean(Objects.requireNonNull(defaultUseSeconds));
        log.debug("Default for using #seconds is: {}. System property key is: {}"
        		, USE_SECONDS, KEY_DEFAULT_USE_SECONDS);
    }

    // ----------------------------------------------------------------------

    /**
     * The map of calendar fields (e.g. {@link Calendar#MINUTE}) with
     * <i>Plural</i> declination in the past to a {@link DecimalFormat} pattern.
     */
    protected static final SparseArray<String>  PastFormatsPlural;

    /**
     * The map of calendar fields (e.g. {@link Calendar#MINUTE}) with
     * <i>Plural</i> declination in the future to a {@link DecimalFormat}
     * pattern.
     */
    protected static final SparseArray<String> FutureFormatsPlural;

    /**
     * The map of calendar fields (e.g. {@link Calendar#MINUTE}) with
     * <i>Singular</i> declination in the past to a {@link DecimalFormat}
     * pattern.
     */
    protected static final SparseArray<String> PastFormatsSingular;

    /**
     * The map of calendar fields (e.g. {@link Calendar#MINUTE}) with
     * <i>Singular</i> declination in the future to a {@link DecimalFormat}
     * pattern.
     */
    protected static final SparseArray<String> FutureFormatsSingular;

    /** The current format pattern used to print the decimal. */
    protected String currentDecimalPattern = null;
    public String getCurrentDecimalPattern() {
        return currentDecimalPattern;
    }
    public void setCurrentDecimalPattern(final String currentDecimalPattern) {
        this.currentDecimalPattern = currentDecimalPattern;
        // The format is rebuilt only when the pattern changes. This state is shared by every call
        // on one instance, so an instance is not to be used from several threads at once.
        this.currentDecimalFormat = new DecimalFormat(currentDecimalPattern);
    }

    /** The current {@link DecimalFormat} used to print the decimal. */
    protected DecimalFormat currentDecimalFormat = null;
    public DecimalFormat getCurrentDecimalFormat() {
        return currentDecimalFormat;
    }

    static
    {
        // Fill the maps of DecimalFormat patterns per calendar field from the
        // app's string resources:
        final Resources res = DPAMobileApplication.getInstance().getResources();
        {
            // Read when the class loads. The application instance must exist by then, and the
            // patterns stay fixed for the process even if the locale changes.
            PastFormatsPlural = new SparseArray<>();
            PastFormatsPlural.put(Calendar.SECOND,  res.getString(R.string.relative_time_ago_seconds));
            PastFormatsPlural.put(Calendar.MINUTE,  res.getString(R.string.relative_time_ago_minutes));
            PastFormatsPlural.put(Calendar.HOUR,    res.getString(R.string.relative_time_ago_hours));
            PastFormatsPlural.put(Calendar.DAY_OF_MONTH,     res.getString(R.string.relative_time_ago_days));
            PastFormatsPlural.put(Calendar.MONTH,   res.getString(R.string.relative_time_ago_months));
            PastFormatsPlural.put(Calendar.YEAR,    res.getString(R.string.relative_time_ago_years));

            FutureFormatsPlural = new SparseArray<>();
            FutureFormatsPlural.put(Calendar.SECOND, res.getString(R.string.relative_time_in_seconds));
            FutureFormatsPlural.put(Calendar.MINUTE, res.getString(R.string.relative_time_in_minutes));
            FutureFormatsPlural.put(Calendar.HOUR,   res.getString(R.string.relative_time_in_hours));
            FutureFormatsPlural.put(Calendar.DAY_OF_MONTH,    res.getString(R.string.relative_time_in_days));
            FutureFormatsPlural.put(Calendar.MONTH,  res.getString(R.string.relative_time_in_months));
            FutureFormatsPlural.put(Calendar.YEAR,   res.getString(R.string.relative_time_in_years));
        }
        {
            PastFormatsSingular = new SparseArray<String>();
            PastFormatsSingular.put(Calendar.SECOND, res.getString(R.string.relative_time_ago_second));
            PastFormatsSingular.put(Calendar.MINUTE, res.getString(R.string.relative_time_ago_minute));
            PastFormatsSingular.put(Calendar.HOUR,   res.getString(R.string.relative_time_ago_hour));
            PastFormatsSingular.put(Calendar.DAY_OF_MONTH,    res.getString(R.string.relative_time_ago_day));
            PastFormatsSingular.put(Calendar.MONTH,  res.getString(R.string.relative_time_ago_month));
            PastFormatsSingular.put(Calendar.YEAR,   res.getString(R.string.relative_time_ago_year));

            FutureFormatsSingular = new SparseArray<String>();
            FutureFormatsSingular.put(Calendar.SECOND, res.getString(R.string.relative_time_in_second));
            FutureFormatsSingular.put(Calendar.MINUTE, res.getString(R.string.relative_time_in_minute));
            FutureFormatsSingular.put(Calendar.HOUR,   res.getString(R.string.relative_time_in_hour));
            FutureFormatsSingular.put(Calendar.DAY_OF_MONTH,    res.getString(R.string.relative_time_in_day));
            FutureFormatsSingular.put(Calendar.MONTH,  res.getString(R.string.relative_time_in_month));
            FutureFormatsSingular.put(Calendar.YEAR,   res.getString(R.string.relative_time_in_year));
        }
    }

    // ----------------------------------------------------------------------

    protected final boolean useSeconds;
    public boolean isUsingSeconds()  {
        return useSeconds;
    }

    // ======================================================================

    /**
     * Constructor.
     *
     * @param useSeconds {@code true} for the use of seconds.
     */
    public RelativeDateFormatter(final boolean useSeconds) {
        this.useSeconds = useSeconds;
    }

    public RelativeDateFormatter() {
        this(USE_SECONDS);
    }

    // ======================================================================

    protected String format(final int calendarField, long difference, final boolean past) {
        // Every unit but seconds shows at least 1. For example, 50 s without the seconds branch
        // gives 0 minutes, shown as 1 minute.
        if (calendarField != Calendar.SECOND) {
            difference = Math.max(1, difference);
        }

        final SparseArray<String> patterns;
        if (past) {
            // Only exactly 1 is singular; 0 and everything above 1 use the plural patterns.
            patterns = (1 == difference ? PastFormatsSingular : PastFormatsPlural);
        } else {
            patterns = (1 == difference ? FutureFormatsSingular : FutureFormatsPlural);
        }
        // Only the six fields filled above have patterns. Any other field gives null, and the
        // equals call then throws.
        final String currentDecimalPattern = patterns.get(calendarField);
        if (!currentDecimalPattern.equals(getCurrentDecimalPattern())) {
            setCurrentDecimalPattern(currentDecimalPattern);
        }
        return getCurrentDecimalFormat().format(difference);
    }

    public String formatTime(final long timeDifferenceInMillis) {
        // A zero or positive difference counts as past, so formatDate reads a later `to` as past.
        final boolean past = (0 <= timeDifferenceInMillis);

        // Integer division truncates before abs: -1500 ms becomes -1, then 1 second.
        final long seconds = Math.abs(timeDifferenceInMillis / DPAMobileApplication.SECONDS_MS_FACTOR);
        // Without seconds, 0 to 90 s all fall into the minute branch and show 1 minute.
        if (isBetween(seconds, 0, 45) && isUsingSeconds())
        {
            // Up to 45 secs
            return format(Calendar.SECOND, seconds, past);
        }

        final long minutes = seconds / 60;
        // 46 to 90 s gives 0 or 1 minute, shown as 1 minute.
        if (isBetween(seconds, 0, 90))
        {
            // Up to 90 secs
            return format(Calendar.MINUTE, minutes, past);
        }
        if (isBetween(minutes, 0, 45))
        {
            // Up to 45 mins
            return format(Calendar.MINUTE, minutes, past);
        }

        final long hours = minutes / 60;
        // 46 to 90 min gives 0 or 1 hour. For example, 50 min shows as 1 hour.
        if (isBetween(minutes, 0, 90))
        {
            // Up to 90 mins
            return format(Calendar.HOUR, hours, past);
        }
        if (isBetween(hours, 0, 22))
        {
            // Up to 22 hours
            return format(Calendar.HOUR, hours, past);
        }

        final long days = hours / 24;
        // 23 to 36 hours gives 0 or 1 day, shown as 1 day.
        if (isBetween(hours, 0, 36))
        {
            // Up to 36 hours
            return format(Calendar.DAY_OF_MONTH, days, past);
        }
        if (isBetween(days, 0, 25))
        {
            // Up to 25 days
            return format(Calendar.DAY_OF_MONTH, days, past);
        }

        final long months = days / 30;
        // Months are 30 days here. For example, 26 days gives 0 months, shown as 1 month, and 300
        // days gives 10 months.
        if (isBetween(days, 0, 345))
        {
            // Up to 345 days
            return format(Calendar.MONTH, months, past);
        }

        // Years are 12 such months. For example, 346 days gives 11 months, which is 0 years and
        // shown as 1. 730 days gives 24 months, which is 2 years.
        return format(Calendar.YEAR, months / 12, past);
    }

    public String formatDate(final Date from, final Date to) {
        final long fromTime = from.getTime();
        final long toTime = to.getTime();
        // `to` minus `from`, in milliseconds.
        final long timeDifference = toTime - fromTime;
        return formatTime(timeDifference);
    }

    /**
     * Both bounds are inclusive.
     */
    protected static boolean isBetween(final long value, final long min, final long max) {
        return ((min <= value) && (value <= max));
    }
}
