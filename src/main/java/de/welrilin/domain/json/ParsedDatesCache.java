/*
 * Turns date strings from the JSON into Date objects and keeps the results in a shared
 * SimpleCache, 2048 entries unless setMaxSize changes it, so repeated strings skip parsing. The
 * cache's create method calls parse, which rewrites the zone suffix and parses with a per-thread
 * SimpleDateFormat. Any failure becomes null there, and get turns that null into a ParseException.
 */
package de.welrilin.domain.json;

import de.welrilin.domain.caching.SimpleCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParsedDatesCache {
	protected final static int ParsedDateCacheSize = 2048;
	protected final static Logger Logger = LoggerFactory.getLogger(ParsedDatesCache.class);
	protected static String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";
	protected static Locale JSON_DATE_LOCALE = Locale.US;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	protected final static ThreadLocal<SimpleDateFormat> ThreadLocalDateFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(JSON_DATE_FORMAT, JSON_DATE_LOCALE);
		}
	};

	protected final static SimpleCache<String, Date> ParsedDateCache;
	static {
		{
			Logger.debug("#creating parsed date #cache of size: {}", ParsedDateCacheSize);
			ParsedDateCache = new SimpleCache<String, Date>(ParsedDateCacheSize) {
				@Override
				public Date create(String key) {
					// Parse errors and strings too short for the suffix rewrite become null, so
					// the cache lookup itself does not throw.
					try {
						return ParsedDatesCache.parse(key);
					} catch (final ParseException | IndexOutOfBoundsException e) {
						return null;
					}
				}
			};
		}
	}

	/**
	 * A null from the cache, for any reason, becomes a ParseException naming the input.
	 */
	public static Date get(final String key) throws ParseException {
		final Date parsedDate = ParsedDateCache.get(key);
		if (parsedDate == null) {
			throw new ParseException("Date cannot be parsed: " + key, 0);
		}
		return parsedDate;
	}
	
	public static void setMaxSize(int value) {
		ParsedDateCache.setMaxSize(value);
	}

	public static void clear() {
		Logger.debug("#clearing parsed date #cache");
		ParsedDateCache.evictAll();
	}

	private static Date parse(final String dateString) throws ParseException {
		// Rewrites a trailing "Z" or numeric offset into the "GMT..." form the formatter accepts
		String dateStringToParse = dateString;
		// A trailing Z is replaced by GMT-00:00. Otherwise the last six characters are taken as an
		// offset and GMT is put before them, so a string ending 12:00:00+02:00 ends
		// 12:00:00GMT+02:00. Fewer than six characters throws IndexOutOfBoundsException, which
		// create catches.
		if (dateString.endsWith("Z")) {
			dateStringToParse = dateStringToParse.substring(0, dateStringToParse.length() - 1) + "GMT-00:00";
		} else {
			dateStringToParse = dateStringToParse.substring(0, dateStringToParse.length() - 6) + "GMT" + dateStringToParse.substring(dateStringToParse.length() - 6, dateStringToParse.length());
		}
		return ThreadLocalDateFormatter.get().parse(dateStringToParse);
	}
}
