package de.welrilin.domain.json;

/**
 * An activity inside the json feed.
 */
public class JSONActivityDescription extends AbstractJSONObject {

    /**
     * Kind of the activity object.
     */
    public static final String ACTIVITY_KIND_KEY = "kind";

    /**
     * Type of the activity object.
     */
    public static final String ACTIVITY_TYPE_KEY = "type";

    /**
     * Href of activity object.
     */
    public static final String ACTIVITY_HREF_KEY = "href";

    /**
     * Kind for email via json type.
     */
    public static final String ACTIVITY_KIND_EMAIL = "email-article";

    /**
     * Type for json type.
     */
    public static final String ACTIVITY_TYPE_JSON = "application/json";

    /**
     * Constructor with one element.
     *
     * @param o the object to wrap.
     */
    public JSONActivityDescription(Object o) {
        // o must be a JSONObject; anything else makes the super constructor throw
        // IllegalStateException.
        super(o);
    }

    /**
     * Get the href.
     *
     * @return the href.
     */
    public String getHref() {
        return stringFromJsonObject(ACTIVITY_HREF_KEY);
    }

    /**
     * Get the kind.
     *
     * @return the kind.
     */
    public String getKind() {
        return stringFromJsonObject(ACTIVITY_KIND_KEY);
    }

    /**
     * Get the type.
     *
     * @return the type.
     */
    public String getType() {
        return stringFromJsonObject(ACTIVITY_TYPE_KEY);
    }

    /**
     * Check if email activity json.
     *
     * @return true if email activity.
     */
    public boolean isEmailArticle() {
        // Both kind and type must match exactly. Missing keys read as "", so an activity without
        // them is never an email article.
        return ACTIVITY_KIND_EMAIL.equals(getKind()) && isTypeJSON();
    }

    /**
     * Check if type json.
     *
     * @return true if json.
     */
    public boolean isTypeJSON() {
        return ACTIVITY_TYPE_JSON.equals(getType());
    }
}
