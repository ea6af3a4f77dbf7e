package de.welrilin.domain.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An entry from the json feed.
 *
 * @see JSONFeed
 */
public class JSONEntry extends AbstractJSONObject {

    /**
     * Breaking news scheme.
     */
    public static final String BREAKINGNEWS_SCHEME = "is_breaking_news";

    /**
     * Unknown breaking news value if not given in item.
     */
    public static final int BREAKINGNEWS_UNKNOWN = Integer.MAX_VALUE;

    /**
     * Separator of the fragment in a feed href.
     */
    public static final String FRAGMENT_POUND = "#";

    /**
     * Threshold of urgency up to which is an item considered relevant.
     */
    public static final int URGENCY_MIN = 2;

    /**
     * Urgency scheme.
     */
    public static final String URGENCY_SCHEME = "urn:dpa-newslab.com:category.urgency";

    /**
     * Unknown urgency if not given in item.
     */
    public static final int URGENCY_UNKNOWN = Integer.MAX_VALUE;

    protected static final Logger Logger = LoggerFactory.getLogger(JSONEntry.class);

    public JSONEntry(JSONObject jsonObject) {
        super(jsonObject);
    }

    public JSONEntry(final Object jsonObject) {
        super(jsonObject);
    }

    /**
     * Get the date.
     *
     * @return the date.
     */
    public Date getUpdated() {
        return dateFromJsonObject("updated");
    }

    /**
     * Get the title.
     *
     * @return the title.
     */
    public String getTitle() {
        return stringFromJsonObject("title");
    }

    /**
     * Get the summary.
     *
     * @return the summary.
     */
    public String getSummary() {
        return stringFromJsonObject("summary");
    }

    /**
     * Get the id.
     *
     * @return the id.
     */
    public String getId() {
        // An empty id is logged but still returned. hashCode and equals use it, so all entries
        // with an empty id are equal to each other.
        String id = stringFromJsonObject("id");
        if (id.isEmpty()) {
            Logger.error("Empty Id found here: {}", this);
        }
        return id;
    }

    /**
     * Get the content.
     *
     * @return the content.
     */
    public String getContent() {
        return stringFromJsonObject("content");
    }

    /**
     * Get the content type.
     *
     * @return the content type.
     */
    public String getContentType() {
        return stringFromJsonObject("content_type");
    }

    /**
     * Get the detail href.
     *
     * @return the link.
     */
    public String getDetailHref() {
        // The first detail link in the array wins. null means no such link, or a missing or
        // unreadable links array.
        for (JSONLinkDescription link : getLinks()) {
            if (link.isDetailLink()) {
                return link.getHref();
            }
        }
        return null;
    }

    /**
     * Get the detail href.
     *
     * @return the link.
     */
    public String getDetailEmailHref() {
        // Returns the first activity that is both kind email-article and type application/json.
        for (JSONActivityDescription activity : getActivities()) {
            if (activity.isEmailArticle()) {
                return activity.getHref();
            }
        }
        return null;
    }

    /**
     * Get the feed href.
     *
     * @return the link.
     */
    public String getFeedHref() {
        for (JSONLinkDescription link : getLinks()) {
            if (link.isFeedLink()) {
                return link.getHref();
            }
        }
        return null;
    }

    /**
     * Get the iterable links.
     *
     * @return the links.
     */
    public Iterable<JSONLinkDescription> getLinks() {
        // Each call re-wraps the raw array; nothing is cached between calls.
        return iterableFromJSONObject("links", JSONLinkDescription.class);
    }

    /**
     * Get the iterable categories.
     *
     * @return the categories.
     */
    public Iterable<JSONCategoryDescription> getCategories() {
        return iterableFromJSONObject("categories", JSONCategoryDescription.class);
    }

    /**
     * Get the iterable media groups.
     *
     * @return the media groups.
     */
    public Iterable<JSONMediaGroup> getMediaGroups() {
        return iterableFromJSONObject("media_groups", JSONMediaGroup.class);
    }

    /**
     * Get the iterable activities.
     *
     * @return the activities.
     */
    public Iterable<JSONActivityDescription> getActivities() {
        // Activities are read from the key "_activities", with the leading underscore.
        return iterableFromJSONObject("_activities", JSONActivityDescription.class);
    }

    /**
     * Cut off any fragment.
     *
     * @return feed href without fragment.
     */
    public String getFeedHrefWithOutFragment(String fragment) {
        // Callers must make sure a feed link exists. The split uses the last '#', so "a/b#top"
        // gives "a/b", and an href without '#' gives null.
        String result = getFeedHref();
        int idx = result.lastIndexOf(FRAGMENT_POUND);
        if (-1 == idx) {
            return null;
        }
        // don't include the #
        result = result.substring(0, idx);
        return result;
    }

    /**
     * Fragment presence.
     *
     * @return fragment or null.
     */
    public String getFragment() {
        // Uses the same last '#' as getFeedHrefWithOutFragment. "a/b#top" gives "top" and "a/b#"
        // gives "".
        String result = getFeedHref();
        int idx = result.lastIndexOf(FRAGMENT_POUND);
        if (-1 == idx) {
            return null;
        }
        // skip the #
        ++idx;
        result = result.substring(idx);
        return result;
    }

    /**
     * Get the InlineGallery href.
     *
     * @return the link.
     */
    public String getInlineGalleryFeedHref() {
        for (JSONLinkDescription link : getLinks()) {
            if (link.isInlineGalleryLink()) {
                return link.getHref();
            }
        }
        return null;
    }

    /**
     * Get the showcommand href for image inlinegallery.
     *
     * @return the link.
     */
    public String getShowCommandStartingAtHref() {
        for (JSONLinkDescription link : getLinks()) {
            if (link.isCommandShowImagesStartingAt()) {
                return link.getHref();
            }
        }
        return null;
    }

    /**
     * Get the category for a scheme.
     *
     * @return the category or null.
     */
    public JSONCategoryDescription getCategoryForScheme(String search) {

        // search must not be null. The first category with a matching scheme wins, so later
        // duplicates are ignored.
        for (JSONCategoryDescription category : getCategories()) {
            String scheme = category.getScheme();
            if (search.equals(scheme)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Get the rubric label.
     *
     * @return the rubric or empty string if absent.
     */
    public String getRubric() {
        return getLabelForScheme("rubric");
    }

    /**
     * Get the kicker label.
     *
     * @return the kicker or empty string if absent.
     */
    public String getKicker() {
        return getLabelForScheme("urn:dpa-newslab.com:category.kicker");
    }

    /**
     * Get the audience label.
     *
     * @return the audience or empty string if absent.
     */
    public String getAudience() {
        return getLabelForScheme("audience");
    }

    /**
     * If rubric is present, return rubric. Else return kicker.
     *
     * @return rubric or kicker and maybe empty string.
     */
    public String getRubricIfAbsentKicker() {
        // The kicker is used only when the rubric label is empty, whether the rubric is absent or
        // its label is blank.
        String rubric = getRubric();
        if (rubric.isEmpty()) {
            return getKicker();
        }
        return rubric;
    }

    /**
     * Get the urgency.
     *
     * @return the urgency or UNKNOWN_INTEGER if not present.
     */
    public int getUrgency() {
        // A category whose first term is not an integer is treated like an absent one, so the
        // result is URGENCY_UNKNOWN.
        JSONCategoryDescription category = getCategoryForScheme(URGENCY_SCHEME);
        if (null != category) {
            // can return UNKNOWN_INTEGER if no integer.
            int result = category.getIntegerTerm();
            if (result != JSONCategoryDescription.UNKNOWN_INTEGER) {
                return result;
            }
        }
        return URGENCY_UNKNOWN;
    }

    /**
     * Check if urgency is present.
     *
     * @return true if urgency is present.
     */
    public boolean hasUrgency() {
        return getUrgency() != URGENCY_UNKNOWN;
    }

    /**
     * Get the breaking news or UNKNOWN_INTEGER.
     *
     * @return the breaking news.
     */
    public int getBreakingNews() {
        JSONCategoryDescription category = getCategoryForScheme(BREAKINGNEWS_SCHEME);
        if (null != category) {
            // can return UNKNOWN_INTEGER if no integer.
            int result = category.getIntegerTerm();
            if (result != JSONCategoryDescription.UNKNOWN_INTEGER) {
                return result;
            }
        }
        return BREAKINGNEWS_UNKNOWN;
    }

    /**
     * Check if breaking news.
     *
     * @return true if breaking news.
     */
    public boolean isBreakingNews() {
        // Only the first category whose scheme is breaking news or urgency decides. A
        // breaking-news category first means any term other than 0 counts as breaking. An urgency
        // category first stops the loop, so a later breaking-news category is ignored.
        int breakingNews = BREAKINGNEWS_UNKNOWN;
        int urgency = URGENCY_UNKNOWN;

        // check breakingnews _or_ urgency if present.
        for (JSONCategoryDescription category : getCategories()) {
            String scheme = category.getScheme();
            if (BREAKINGNEWS_SCHEME.equals(scheme)) {
                breakingNews = category.getIntegerTerm();
                return breakingNews != 0;
            } else if (URGENCY_SCHEME.equals(scheme)) {
                urgency = category.getIntegerTerm();
                break;
            }
        }
        // Urgency 1 or 2 counts as breaking; 3 and above do not.
        return urgency != URGENCY_UNKNOWN && urgency <= URGENCY_MIN;
    }

    /**
     * Get the value for a scheme.
     *
     * @return the value as cast from the json object. May return null.
     */
    public Object getValueForScheme(Object schemeObject) {
        // Lookup order: "updated" is parsed to a Date, then a top-level key, then the first term
        // of a category with that scheme. A top-level key shadows a category scheme of the same
        // name.
        if (!(schemeObject instanceof String)) {
            return null;
        }
        String scheme = (String) schemeObject;
        if (scheme.equals("updated")) {
            return getUpdated();
        }
        // value keys
        Object prim = getJsonObject().opt(scheme);
        if (prim != null) {
            return prim;
        }
        JSONCategoryDescription category = getCategoryForScheme(scheme);
        if (null != category) {
            List<?> terms = category.getTerms();
            if (terms.size() > 0) {
                return terms.get(0);
            }
        }
        return null;
    }

    public String getLabelForScheme(Object schemaObject) {
        // Anything other than a String, or an absent category, gives "" rather than null.
        if (!(schemaObject instanceof String)) {
            return "";
        }
        String schema = (String) schemaObject;
        JSONCategoryDescription category = getCategoryForScheme(schema);
        if (null != category) {
            return category.getLabel();
        }
        return "";
    }

    public Object[] getValuesForSchemes(List<?> schemes) {
        // result[i] belongs to schemes.get(i). Unresolvable schemes leave null in place, so the
        // array length always equals the list size.
        int len = schemes.size();
        Object[] result = new Object[len];
        for (int i = 0; i < len; i++) {
            result[i] = getValueForScheme(schemes.get(i));
        }
        return result;
    }

    /**
     * Check for images.
     *
     * @return true if there are images.
     */
    public boolean hasImages() {
        // An image group counts only if it has at least one content description.
        for (JSONMediaGroup group : getMediaGroups()) {
            if (group.isImageGroup() && group.getContentDescriptions().iterator().hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the image content description.
     *
     * @return the smallest content description that is still large enough. May return null.
     */
    public JSONMediaGroupContentDescription getImageContentDescription(boolean mainOnly, int width,
            int height) {
        // The first image seen is taken unconditionally. After that, a candidate replaces it only
        // if it is at least the preferred size and the current pick is too small or larger.
        JSONMediaGroupContentDescription best = null; // no selected picture yet.
        JSONMediaGroupContentDescription.ImageSize bestSize = null;
        JSONMediaGroupContentDescription.ImageSize preferredSize
                = new JSONMediaGroupContentDescription.ImageSize(width, height);

        // Groups are visited in array order, and the pick depends on that order.
        for (JSONMediaGroup group : getMediaGroups()) {
            // only main is considered if mainOnly=true
            if (mainOnly && !group.isMain()) {
                continue;
            }

            if (!group.isImageGroup()) {
                continue;
            }

            for (JSONMediaGroupContentDescription candidate : group.getContentDescriptions()) {
                JSONMediaGroupContentDescription.ImageSize candidateSize = candidate.getImageSize();
                boolean candidateLargeEnough = candidateSize.compareTo(preferredSize) >= 0;

                // Rules:
                // pick anything the first time.
                // pick large enough sizes.
                // compare to decide whether this is more useful than best pick

                if (best == null || // no pick yet
                        // this candidate is large enough and currently best is bigger than candidate
                        // so find smallest large image
                        // -> candidateLargeEnough == true
                        (candidateLargeEnough && (bestSize.compareTo(preferredSize) < 0 || bestSize.compareTo(candidateSize) > 0))
                ) {
                    best = candidate;
                    bestSize = candidateSize;
                }
            }
        }
        return best;
    }

    /**
     * Get the first image content description.
     *
     * @return the first content description. May return null.
     */
    public JSONMediaGroupContentDescription getFirstImageContentDescription() {
        // Returns the first description of the first image group that has one, regardless of size.
        for (JSONMediaGroup group : getMediaGroups()) {
            if (group.isImageGroup()) {
                Iterator<JSONMediaGroupContentDescription> iterator
                        = group.getContentDescriptions().iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
        }
        return null;
    }

    /**
     * Get the largest image content descriptions for media group.
     *
     * @return the largest content descriptions. May return empty list.
     */
    public List<JSONMediaGroupContentDescription> getLargestImageContentDescriptions() {
        List<JSONMediaGroupContentDescription> result = new ArrayList<>();
        for (JSONMediaGroup group : getMediaGroups()) {
            if (group.isImageGroup()) {
                JSONMediaGroupContentDescription best = null;
                // Only a strictly larger area replaces the pick, so on equal areas the earlier
                // description stays. Groups without descriptions add nothing.
                for (JSONMediaGroupContentDescription candidate : group.getContentDescriptions()) {

                    if ((best == null) || (candidate.getArea() > best.getArea())) {
                        best = candidate;
                    }
                }
                if (null != best) {
                    result.add(best);
                }
            }
        }
        return result;
    }

    public List<JSONMediaGroupContentDescription> getSlideShowContentDescriptions() {
        // Collects every slideshow description from all image groups, in array order across
        // groups.
        List<JSONMediaGroupContentDescription> result = new ArrayList<>();
        for (JSONMediaGroup group : getMediaGroups()) {
            if (group.isImageGroup()) {
                for (JSONMediaGroupContentDescription description : group
                        .getContentDescriptions()) {
                    if (description.useForSlideshow()) {
                        result.add(description);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Consistent with equals: both use only getId. Each call reads the id again and logs when it
     * is empty.
     */
    @Override public int hashCode() {
        return getId().hashCode();
    }

    @Override public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (other instanceof JSONEntry) {
            JSONEntry otherEntry = (JSONEntry) other;
            return getId().equals(otherEntry.getId());
        }
        return false;
    }

    /**
     * @return true if an #inlineGallery member link is present.
     */
    public boolean hasInlineGalleryFeed() {
        if (getInlineGalleryFeedHref() != null) {
            return true;
        }
        return false;
    }

    /**
     * @return true if this has an image|InlineGallery.
     */
    public boolean hasImageInlineGalleryFeed() {
        if (getShowCommandStartingAtHref() != null) {
            return true;
        }
        return false;
    }

    @Override public String toString() {
        String result = super.toString();
        // Read directly: getId logs an empty id through this method.
        result = result + " id=" + stringFromJsonObject("id");
        return result;
    }
}
