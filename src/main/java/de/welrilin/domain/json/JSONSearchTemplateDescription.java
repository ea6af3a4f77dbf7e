/*
 * Wraps a search template object: its method, type and template string, plus hint values that fall
 * back to defaults when their keys are absent. getTemplateHrefForSearchTerms fills the template's
 * {searchTerms} placeholder with URL-encoded text.
 */
package de.welrilin.domain.json;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class JSONSearchTemplateDescription extends AbstractJSONObject {
	public static final String OpenSearchQueryVar = "{searchTerms}";
	public static final int DefaultMinHitCount = 1;
	/**
	 * By default no limit is set on next hops.
	 */
	public static final int DefaultMaxNextHops = Integer.MAX_VALUE;
	public static final int DefaultMaxEmptyNextHops = 5;

	public JSONSearchTemplateDescription(final Object json) {
		super(json);
	}

	public String getMethod() {
		return stringFromJsonObject("method");
	}

	public String getTemplate() {
		return stringFromJsonObject("template");
	}

	public String getType() {
		return stringFromJsonObject("type");
	}

	/**
	 * Returns null for an empty template. Otherwise the terms are encoded with the platform
	 * default charset and every placeholder is replaced; template "/search?q={searchTerms}" with
	 * "red car" gives "/search?q=red+car".
	 */
	public String getTemplateHrefForSearchTerms(String searchTerms) {
		if ("".equals(getTemplate())) {
			return null;
		}
		String escapedSearchTerms;
		try {
			escapedSearchTerms = URLEncoder.encode(searchTerms, Charset.defaultCharset().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return getTemplate().replace(OpenSearchQueryVar, escapedSearchTerms);
	}

	public int getHintMinHitCount() {
		return intFromJsonObject("hint_min_hit_count", DefaultMinHitCount);
	}

	public int getHintMaxNextHops() {
		return intFromJsonObject("hint_max_next_hops", DefaultMaxNextHops);
	}

	public int getHintMaxEmptyNextHops() {
		return intFromJsonObject("hint_max_empty_next_hops",
				DefaultMaxEmptyNextHops);
	}
}
