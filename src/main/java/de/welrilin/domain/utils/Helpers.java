package de.welrilin.domain.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Helpers {
	/**
	 * Null-safe equality: two nulls are equal, and a single null is never equal to anything.
	 */
	public static boolean equals(Object o0, Object o1) {
		if (o0 == o1)
			return true;
		else
			return (o0 != null && o1 != null && o0.equals(o1));
	}

	/**
	 * An empty iterable gives "". The separator goes only between elements, e.g. ["a","b"] with ",
	 * " gives "a, b".
	 */
	public static String joinStrings(Iterable<String> it, String separator) {
		StringBuilder builder = new StringBuilder();
		Iterator<String> sequenceIterator = it.iterator();
		if (sequenceIterator.hasNext()) {
			builder.append(sequenceIterator.next());
			while (sequenceIterator.hasNext()) {
				builder.append(separator).append(sequenceIterator.next());
			}
		}
		return builder.toString();
	}

	/**
	 * Parse a URL query String into an immutable key&rarr;value-{@link Map}.<br/>
	 * Terms that are not of the form {@code key=value} are skipped.
	 * 
	 * @param queryString query string, may be null
	 * @return immutable, possibly empty {@link Map}. 
	 */
	public static Map<String, String> parseQueryString(String queryString) {
		if (queryString == null)
			return Collections.emptyMap();

		Map<String, String> map = new HashMap<String, String>();
		for (String queryTerm : queryString.split("&")) {
			// "a=b=c" splits into three parts and "a=" into one, because trailing empty strings
			// are dropped, so both are skipped. With duplicate keys, the last one wins.
			String[] kvSplit = queryTerm.split("=");
			if (2 == kvSplit.length)
				try {
					map.put(URLDecoder.decode(kvSplit[0], "UTF-8"), URLDecoder.decode(kvSplit[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is required on every Java platform, so this is not expected to happen.
					throw new RuntimeException(e);
				}
		}
		return Collections.unmodifiableMap(map);
	}
}
