/*
 * Wraps a media group object, exposing its medium, flags and text fields and turning its
 * "contents" array into content descriptions. Each content description is given this group's
 * is_main flag, description, caption HTML and title, so a caller holding one content item can read
 * group-level data from it.
 */
package de.welrilin.domain.json;

import de.welrilin.domain.utils.MappedJSONArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONMediaGroup extends AbstractJSONObject {

	public static final Logger Logger = LoggerFactory
			.getLogger(JSONMediaGroup.class);

	public static final String MEDIA_VALUE_IMAGE = "image";
	public static final String MEDIA_VALUE_TEXT = "text";

	public JSONMediaGroup(final Object json) {
		super(json);
	}

	/**
	 * When "contents" is absent or not an array, this logs at debug level and returns an empty
	 * list instead of null, so callers can loop without a check. The mapping reads the group's
	 * fields each time it builds an item.
	 */
	public Iterable<JSONMediaGroupContentDescription> getContentDescriptions() {
		final JSONArray json = getJsonObject().optJSONArray("contents");
		if (null != json) {
			final JSONMediaGroup group = this;
			return new MappedJSONArray<JSONMediaGroupContentDescription>(json,
					new MappedJSONArray.Mapping<JSONMediaGroupContentDescription>() {
						@Override
						public JSONMediaGroupContentDescription map(
								Object json) {
							return new JSONMediaGroupContentDescription(json,
									group.isMain(), group.getDescription(),
									group.getCaptionHtml(), group.getTitle());
						}
					});
		} else {
			Logger.debug("#no #content in #group?");
			return new ArrayList<JSONMediaGroupContentDescription>();
		}
	}

	public boolean isMain() {
		return getJsonObject().optBoolean("is_main");
	}

	/**
	 * Calling equals on the constant gives false rather than an exception when the medium is null.
	 */
	public boolean isImageGroup() {
		return MEDIA_VALUE_IMAGE.equals(getMedium());
	}

	public boolean isTextGroup() {
		return MEDIA_VALUE_TEXT.equals(getMedium());
	}

	public String getMedium() {
		return stringFromJsonObject("medium");
	}

	public String getDescription() {
		return stringFromJsonObject("description");
	}

	public String getCaptionHtml() {
		return stringFromJsonObject("caption_html");
	}

	public String getTitle() {
		return stringFromJsonObject("title");
	}
}
