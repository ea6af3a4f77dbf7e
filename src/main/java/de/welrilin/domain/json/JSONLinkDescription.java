/*
 * Wraps one link object from a feed's "links" array and classifies it by its "rel" and, for some
 * checks, its "type" or "href". Detail and feed links must also have type application/json. First,
 * next, previous, todayfeed, login and inline-gallery links need only the rel and a non-empty
 * href. JSONFeedPage uses these checks to pick which href to return.
 */
package de.welrilin.domain.json;

public class JSONLinkDescription extends AbstractJSONObject {

	public static final String VALUE_REL_TYPEJSON = "application/json";
	public static final String VALUE_REL_DETAIL_APP_SPECIFIC = "detail-fulldoc-appv3";
	public static final String VALUE_REL_DETAIL = "detail";
	public static final String VALUE_REL_FEED = "feed";
	public static final String VALUE_REL_EMAIL = "email";
	public static final String VALUE_REL_LOGIN = "login";
	public static final String VALUE_REL_TODAYFEED = "todayfeed";
	public static final String VALUE_REL_INLINEGALLERY = "feed-inline-gallery";
	public static final String VALUE_REL_FIRST = "first";
	public static final String VALUE_REL_PREVIOUS = "previous";
	public static final String VALUE_REL_NEXT = "next";

	public JSONLinkDescription(final Object json) {
		super(json);
	}

	public String getHref() {
		return stringFromJsonObject("href");
	}

	public String getRel() {
		return stringFromJsonObject("rel");
	}

	public String getType() {
		return stringFromJsonObject("type");
	}

	/**
	 * True only when rel equals the given value and type equals application/json exactly; rel
	 * "feed" with type "text/html" fails.
	 */
	public boolean isTypeJsonLinkWithRel(String rel) {
		return getRel().equals(rel) && getType().equals(VALUE_REL_TYPEJSON);
	}

	/**
	 * Accepts either the app-specific detail rel or the plain detail rel.
	 */
	public boolean isDetailLink() {
		return isTypeJsonLinkWithRel(VALUE_REL_DETAIL_APP_SPECIFIC)
		|| isTypeJsonLinkWithRel(VALUE_REL_DETAIL);
	}
	
	public boolean isFeedLink() {
		return isTypeJsonLinkWithRel(VALUE_REL_FEED);
	}

	/**
	 * A link with the right rel but an empty href does not count, so JSONFeedPage's scan moves on
	 * to later links.
	 */
	public boolean isFirstLink() {
		return getRel().equals(VALUE_REL_FIRST) && !getHref().equals("");
	}

	public boolean isNextLink() {
		return getRel().equals(VALUE_REL_NEXT) && !getHref().equals("");
	}

	public boolean isPreviousLink() {
		return getRel().equals(VALUE_REL_PREVIOUS) && !getHref().equals("");
	}

	public boolean isTodayFeedLink() {
		return getRel().equals(VALUE_REL_TODAYFEED) && !getHref().equals("");
	}

	public boolean isLoginLink() {
		return getRel().equals(VALUE_REL_LOGIN) && !getHref().equals("");
	}

	public boolean isInlineGalleryLink() {
		return getRel().equals(VALUE_REL_INLINEGALLERY) && !getHref().equals("");
	}
	
	/**
	 * Marker searched for anywhere inside a detail link's href.
	 */
	public final static String CMD_SHOW_IMAGES_STARTING_AT = "#cmd-show-images-starting-at-";
	
	/**
	 * Needs rel "detail" but, unlike isDetailLink, checks no type.
	 */
	public boolean isCommandShowImagesStartingAt() {
		return getRel().equals(VALUE_REL_DETAIL)
			&& getHref().contains(CMD_SHOW_IMAGES_STARTING_AT);
	}
}
