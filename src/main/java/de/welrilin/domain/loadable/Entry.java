package de.welrilin.domain.loadable;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.items.UniqueItemIdSource;
import de.welrilin.domain.json.JSONCategoryDescription;
import de.welrilin.domain.json.JSONEntry;
import de.welrilin.domain.json.JSONLinkDescription;
import de.welrilin.domain.json.JSONMediaGroup;
import de.welrilin.domain.json.JSONMediaGroupContentDescription;
import de.welrilin.domain.utils.Helpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Entry extends AbstractLoadableJSONObject implements ItemWithUniqueId, Cloneable {

    /**
     * Matches only a whole string that ends in the show-images command, capturing the digits after
     * it. For example, "a.json#cmd-show-images-starting-at-12" captures "12".
     */
    static public final String CMD_SHOW_IMAGES_REGEX = ".*#cmd-show-images-starting-at-(\\d+)$";

    static public final String KEY_ENTRY_URLSTRING = Entry.class.getPackage().getName() + ".KeyEntryUrlString";

    /**
     * Marks a String cache as not yet computed, so that null can be cached as a real result. It is
     * compared with equals, so a computed value equal to this text would be recomputed on every
     * call.
     */
    static public final String INVALID_STRING = Entry.class.getPackage().getName() + ".UniqueStringIndicatingMissingCachedStringValue";

    /**
     * Marks the feed cache as not yet computed. It is compared by identity, so a cached null (no
     * valid feed) is kept and not recomputed.
     */
    static public final Object INVALID_FEED = Entry.class.getPackage().getName() + ".UniqueObjectIndicatingMissingCachedFeedValue";

    static public final Pattern CMD_SHOW_IMAGES_PATTERN =
            Pattern.compile(CMD_SHOW_IMAGES_REGEX);

    protected JSONEntry jsonDetailEntry;

    private Object  cachedFeed = INVALID_FEED;

    private String  cachedRubricIfAbsentKicker;

    private String  cachedSectionLabel;

    private Boolean cachedIsBreakingNews;

    private Boolean cachedHasInlineGalleryFeed;

    private Boolean cachedHasImageInlineGalleryFeed;

    private String  cachedDetailTitle;

    /**
     * The JSON description of this entry as given in the overview feed.
     */
    protected final JSONEntry jsonEntry;

    /**
     * To allow identification of the entries even when duplicates associated with the same {@link #getUrlString()}
     * appear.
     */
    protected final int uniqueItemId;

    protected final FeedPage feedPage;

    protected final boolean validFeed;

    /**
     * Only this constructor accepts a null feedPage, for entries built with validFeed false. Every
     * construction, including copy(), draws a fresh unique item id.
     */
    protected Entry(String urlString, FeedPage feedPage, JSONEntry jsonEntry, boolean validFeed) {
        super(urlString);
        cachedRubricIfAbsentKicker = INVALID_STRING;
        cachedSectionLabel  = INVALID_STRING;
        cachedIsBreakingNews = null;
        cachedHasInlineGalleryFeed  = null;
        cachedHasImageInlineGalleryFeed = null;
        cachedDetailTitle = INVALID_STRING;
        this.jsonEntry = jsonEntry;
        this.uniqueItemId = UniqueItemIdSource.nextId();
        this.feedPage = feedPage;
        this.validFeed = validFeed;
    }

    /**
     * @param urlString The detail URL
     */
    public Entry(String urlString, FeedPage feedPage, JSONEntry jsonEntry) {
        // Entries built through this constructor always belong to a page and always have a valid
        // feed.
        this(urlString, Objects.requireNonNull(feedPage), jsonEntry, true);
    }

    /**
     * The copy shares the overview JSON, the page, the loaded content and the parsed detail entry.
     * It gets its own unique item id, and all of its caches start out unset.
     */
    public Entry copy() {
        final Entry result = new Entry(urlString, feedPage, jsonEntry, this.validFeed);
        result.jsonObject = jsonObject;
        result.jsonDetailEntry = jsonDetailEntry;
        result.cachedFeed = INVALID_FEED;
        result.cachedDetailTitle = INVALID_STRING;
        result.cachedSectionLabel = INVALID_STRING;
        result.cachedRubricIfAbsentKicker = INVALID_STRING;
        result.cachedIsBreakingNews = null;
        result.cachedHasInlineGalleryFeed = null;
        result.cachedHasImageInlineGalleryFeed = null;
        return result;
    }

    /**
     * Delegates to copy() instead of super.clone(), so a clone never shares the original's unique
     * item id or cached values.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * @return May be {@code null}. Return a {@code JSONEntry} object for the overview.
     */
    public JSONEntry getJsonEntry() {
        return jsonEntry;
    }

    @Override
    public int getUniqueItemId() {
        return uniqueItemId;
    }

    /**
     * @return {@code null} if {@code !hasContent()}. Return a {@code JSONEntry} instance for the detail view.
     */
    public JSONEntry getJsonDetailEntry() {
        // The detail JSON is parsed once per load. While there is no content this stays null and
        // is retried on each call.
        if (jsonDetailEntry == null && hasContent()) {
            jsonDetailEntry = new JSONEntry(getContent());
        }
        return jsonDetailEntry;
    }

    @Override
    protected void invalidate() {
        jsonDetailEntry = null;
        cachedFeed = INVALID_FEED;
        cachedDetailTitle = INVALID_STRING;
        cachedSectionLabel = INVALID_STRING;
        cachedRubricIfAbsentKicker = INVALID_STRING;
        cachedIsBreakingNews = null;
        cachedHasInlineGalleryFeed  = null;
        cachedHasImageInlineGalleryFeed = null;
    }
    
    public String getId() {
        // Requires a non-null overview entry, since the id is always read from the overview JSON.
        return getJsonEntry().getId();
    }

    /**
     * Not all entry descriptions in the overviews carry all the detail information. If {@link #hasContent()} we
     * therefore use the description from the detail view. If not, we use the overview's.
     * @return {@link #getJsonDetailEntry()} if {@link #hasContent()}, otherwise {@link #getJsonEntry()}
     */
    protected JSONEntry getJsonInstance() {
        return hasContent() ? this.getJsonDetailEntry() : this.getJsonEntry();
    }

    /**
     * @return {@link JSONEntry#getContent()} called on {@link #getJsonInstance()}
     */
    public String getEntryContent() {
        return getJsonInstance().getContent();
    }

    /**
     * @return An entry for the e-mail version of the detail, or {@code null} if there is none.
     */
    public Entry getDetailEmailEntry() {
        final URL emailUrl = getDetailEmailUrl();
        if (emailUrl == null) {
            return null;
        }
        // Built with validFeed false, so the e-mail entry reports no feed page and no feed. It
        // reuses this entry's overview JSON.
        return new Entry(emailUrl.toExternalForm(), getFeedPage(), this.getJsonEntry(), false);
    }

    public URL getDetailEmailUrl() {
        final String  emailUrlFragmentString = getJsonEntry().getDetailEmailHref();
        if (emailUrlFragmentString == null) {
            return null;
        }
        FeedPage feedPage = getFeedPage();
        if (feedPage == null) {
            return null;
        }
        return feedPage.getRelativeURL(emailUrlFragmentString);
    }

    /**
     * @return {@link JSONEntry#getContentType()} call on {@link #getJsonInstance()}.
     */
    public String getContentType() {
        return getJsonInstance().getContentType();
    }

    /**
     * @return The URL fragment string identifying the detail entry. Not absolute.
     */
    public String getDetailHref() {
        return getJsonEntry().getDetailHref();
    }

    public Iterable<JSONLinkDescription> getLinks() {
        return getJsonEntry().getLinks();
    }

    /**
     * These are descriptions of labels for arbitrary taxonomic schemes.
     */
    public Iterable<JSONCategoryDescription> getCategories() {
        return getJsonEntry().getCategories();
    }

    public Iterable<JSONMediaGroup> getMediaGroups() {
        return getJsonEntry().getMediaGroups();
    }

    /**
     * @return An href relative to the url of the feed that is represented by this entry's feed, or {@code null} if
     * there is no valid feed.
     */
    public String getFeedHref() {
        // Unlike the two methods below, this one hides the href when the entry has no valid feed.
        return hasValidFeed() ? getJsonEntry().getFeedHref() : null;
    }

    /**
     * @return The entry's feed href stripped from any fragment (#part)
     */
    public String getFeedHrefWithoutFragment() {
        final String   hrefWithFragment = getJsonEntry().getFeedHref();
        if (hrefWithFragment == null) {
            return null;
        }
        // Only the last '#' splits the href. For "f.json#a#b" this gives "f.json#a".
        final int hashIndex = hrefWithFragment.lastIndexOf('#');
        if (-1 == hashIndex) {
            return hrefWithFragment;
        }
        return hrefWithFragment.substring(0, hashIndex);
    }

    /**
     * @return The part of the entry's feed href after the last '#', or {@code null} if there is none.
     */
    public String getFeedHrefFragment() {
        final String   hrefWithFragment = getJsonEntry().getFeedHref();
        if (hrefWithFragment == null) {
            return null;
        }
        final int hashIndex = hrefWithFragment.lastIndexOf('#');
        if (-1 == hashIndex) {
            return null;
        }
        // For "f.json#a#b" this gives "b". A trailing '#' gives an empty string.
        return hrefWithFragment.substring(hashIndex + 1);
    }

    /**
     * @return {@code null} if there is no show command. Otherwise the index of the image the inline gallery starts
     * at.
     */
    public Integer getShowImagesStartingAtIndex() {
        final String imagesStartAtHref = getJsonEntry().getShowCommandStartingAtHref();
        if (imagesStartAtHref != null) {
            final Matcher showImagesMatcher = CMD_SHOW_IMAGES_PATTERN.matcher(imagesStartAtHref);
            // matches() tests the whole string again, so the result depends only on it. The
            // pattern always has exactly one group.
            showImagesMatcher.find();
            if (showImagesMatcher.matches() && 1 == showImagesMatcher.groupCount()) {
                return Integer.parseInt(showImagesMatcher.group(1));
            }
        }
        return null;
    }

    /**
     * @return The feed based on whose definition, the {@link #getLabelForScheme(Object)} methods compute the answer. It
     * is the feed that triggered the creation of the feed detail entry and not necessarily the latest feed following a
     * sequence of next links from the {@link #getJsonEntry()}.
     */
    public Feed getFeed() {
        // Computed at most once until invalidate(), including when the result is null.
        if (INVALID_FEED == cachedFeed) {
            cachedFeed = getFeed0();
        }
        return (Feed) cachedFeed;
    }

    protected Feed getFeed0() {
        if (!hasValidFeed()) {
            return null;
        }
        final FeedPage feedPage = getFeedPage();
        // Only on the first page is the feed resolved from the entry's own feed href, or from the
        // page URL when there is no href. Entries on later pages get the feed owning the first
        // page of their page's feed.
        if (feedPage.isFirstFeedPage()) {
            final String hrefWithoutFragment = getFeedHrefWithoutFragment();
            if (hrefWithoutFragment != null) {
                return Feed.fromStore(feedPage.getRelativeURL(hrefWithoutFragment).toExternalForm());
            } else {
                return Feed.fromStore(feedPage.getUrlString());
            }
        } else {
            return feedPage.getFeed().firstFeedPage().getFeed();
        }
    }

    public boolean hasValidFeed() {
        return validFeed;
    }

    /**
     * @return The page within the feed that cached overview instance of this entry. Not the one within which
     * this detail instance was requested.
     * <p>
     * Obviously this only works for entries returned by a feed. Entries created without a valid feed, such as the
     * e-mail entries, return {@code null}.
     */
    protected FeedPage getFeedPage() {
        // Entries without a valid feed hide their page, which also makes their feed and section
        // label null.
        if (!hasValidFeed()) {
            return null;
        }
        return this.feedPage;
    }

    public String getTitle() {
        return getJsonEntry().getTitle();
    }

    public String getKicker() {
        return getJsonEntry().getKicker();
    }

    public String getRubric() {
        return getJsonEntry().getRubric();
    }

    /**
     * @return The rubric, or the kicker if there is no rubric. The value is cached until {@link #invalidate()}.
     */
    public String getRubricIfAbsentKicker() {
        if (INVALID_STRING.equals(cachedRubricIfAbsentKicker)) {
            cachedRubricIfAbsentKicker = getRubricIfAbsentKicker0();
        }

        return cachedRubricIfAbsentKicker;
    }

    protected String getRubricIfAbsentKicker0() {
        return getJsonEntry().getRubricIfAbsentKicker();
    }

    /**
     * @param o Whichever object implements {@code equals} in a way this can use.
     */
    public String getLabelForScheme(Object o) {
        return getJsonEntry().getLabelForScheme(o);
    }

    protected Image createImageFromDescription(JSONMediaGroupContentDescription contentDescription) {
        // Image URLs are resolved against this entry's URL. Each image also receives that URL
        // string.
        final URL url = getRelativeURL(contentDescription.getUrlString());
        return new Image(url.toExternalForm(), contentDescription, getUrlString());
    }

    protected Image createIconImageFromDescription(JSONMediaGroupContentDescription contentDescription) {
        final URL url = getRelativeURL(contentDescription.getUrlString());
        return new Image(url.toExternalForm(), contentDescription, getUrlString());
    }

    public boolean hasImages() {
        return getJsonEntry().hasImages();
    }

    /**
     * @return The label of the feed section containing this entry, or {@code null} if there is no valid feed or
     * the entry is in no section.
     */
    @Override
    public String getSectionLabel() {
        if (INVALID_STRING.equals(cachedSectionLabel)) {
            cachedSectionLabel = getSectionLabel0();
        }
        return cachedSectionLabel;
    }

    protected String getSectionLabel0() {
        if (!hasValidFeed()) {
            return null;
        }

        final Feed theFeed = getFeed();
        // getFeed() is non-null here because the feed is valid. -1 means the entry lies in no
        // section.
        final int sectionIndex = theFeed.findSectionIndex(this);
        if (-1 == sectionIndex) {
            return null;
        }
        // The label is read from the section's header item in the feed, not from the entry.
        return (String)theFeed.getItem(theFeed.findSectionPosition(sectionIndex)).get(Feed.KEY_ITEM_LABEL);
    }

    public Date getUpdated() {
        return getJsonEntry().getUpdated();
    }

    public boolean isBreakingNews() {
        // A null Boolean means the value has not been computed yet.
        if (cachedIsBreakingNews == null) {
            this.cachedIsBreakingNews = isBreakingNews0();
        }
        return this.cachedIsBreakingNews;
    }

    protected boolean isBreakingNews0() {
        return getJsonEntry().isBreakingNews();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Two entries must first be equal by the superclass before page, id and feed validity are
        // compared. The unique item id is not compared, so a copy equals its original.
        if (!super.equals(object)) {
            return false;
        }

        if (object instanceof Entry) {
            final Entry   that       = (Entry) object;
            return  Helpers.equals(getFeedPage(), that.getFeedPage()) &&
                    Helpers.equals(getId(), that.getId())  &&
                    hasValidFeed() == that.hasValidFeed();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Equal entries have equal ids, so hashing on the id alone stays consistent with equals.
        // The id must be non-null.
        return getId().hashCode();
    }

    /**
     * @return An unmodifiable list of the slide show images of {@link #getJsonInstance()}.
     */
    public List<Image> getSlideShowImages() {
        final List<JSONMediaGroupContentDescription> contentDescriptions = getJsonInstance().getSlideShowContentDescriptions();
        final List<Image> images = new ArrayList<>(contentDescriptions.size());
        for (final JSONMediaGroupContentDescription contentDescription : contentDescriptions) {
            images.add(createImageFromDescription(contentDescription));
        }
        // Always returns a list, empty when there are no slide show images.
        return Collections.unmodifiableList(images);
    }

    /**
     * @return The first image of {@link #getJsonInstance()}, or {@code null} if there is none.
     */
    public Image getInlineGalleryImage() {
        final JSONMediaGroupContentDescription contentDescription = getJsonInstance().getFirstImageContentDescription();
        if (contentDescription == null) {
            return null;
        }
        return createImageFromDescription(contentDescription);
    }

    /**
     * @return The images with the largest resolution of {@link #getJsonInstance()}, or {@code null} if there are
     * none.
     */
    public List<Image> getLargestImages() {
        final List<JSONMediaGroupContentDescription> contentDescriptions = getJsonInstance().getLargestImageContentDescriptions();
        final int                                      imagesCount      = contentDescriptions.size();
        final List<Image>                             images           = new ArrayList<>(imagesCount);
        for (final JSONMediaGroupContentDescription contentDescription : contentDescriptions) {
            images.add(createImageFromDescription(contentDescription));
        }
        // Unlike getSlideShowImages, this returns null rather than an empty list, and the list is
        // modifiable.
        return images.isEmpty() ? null : images;
    }

    public boolean hasInlineGalleryFeed() {
        if (this.cachedHasInlineGalleryFeed == null) {
            this.cachedHasInlineGalleryFeed = hasInlineGalleryFeed0();
        }
        return this.cachedHasInlineGalleryFeed;
    }

    protected boolean hasInlineGalleryFeed0() {
        return getJsonEntry().hasInlineGalleryFeed();
    }

    public Feed getInlineGalleryFeed() {
        if (!hasInlineGalleryFeed()) {
            return null;
        }
        // The entry's own URL is the gallery feed's URL. FeedPage uses the inline gallery href as
        // the entry URL when there is no detail href.
        return Feed.fromStore(this.getUrlString());
    }

    public boolean hasImageInlineGalleryFeed() {
        if (this.cachedHasImageInlineGalleryFeed == null) {
            this.cachedHasImageInlineGalleryFeed = hasImageInlineGalleryFeed0();
        }
        return this.cachedHasImageInlineGalleryFeed;
    }

    protected boolean hasImageInlineGalleryFeed0() {
        // Any show-command href counts here, even one getShowImagesStartingAtIndex() would not
        // parse.
        return null != getJsonEntry().getShowCommandStartingAtHref();
    }

    public Feed getImageInlineGalleryFeed() {
        if (!hasImageInlineGalleryFeed()) {
            return null;
        }
        return Feed.fromStore(this.getUrlString());
    }

    /**
     * @return The inline gallery feed or the image inline gallery feed (if exists), otherwise the feed of this
     * {@link Entry} itself.
     */
    public Feed getNavigationFeed() {
        // The inline gallery feed takes priority over the image gallery feed. The entry's own feed
        // is the last fallback.
        if (hasInlineGalleryFeed()) {
            return getInlineGalleryFeed();
        }
        if (hasImageInlineGalleryFeed()) {
            return getImageInlineGalleryFeed();
        }
        return getFeed();
    }

    /**
     * @return See {@link JSONEntry#getAudience()}.
     */
    public String getAudience() {
        return getJsonEntry().getAudience();
    }

    /**
     * @return The audience if the feed has more than one, otherwise {@link #getRubricIfAbsentKicker()} if not empty,
     * otherwise the feed's title.
     */
    public String getDetailTitle() {
        if (INVALID_STRING.equals(cachedDetailTitle)) {
            cachedDetailTitle = getDetailTitle0();
        }
        return cachedDetailTitle;
    }

    protected String getDetailTitle0() {
        // Requires a valid feed, because getFeed() is dereferenced. The rubric-or-kicker fallback
        // below must be non-null.
        if (getFeed().hasMoreThanOneAudience()) {
            return getAudience();
        }

        final String kicker = getRubricIfAbsentKicker();
        if (!kicker.isEmpty()) {
            return kicker;
        }

        return getFeed().getTitle();
    }

    /**
     * Index 0 of the result corresponds to index 0 of the input argument.
     * @param schemes The schemes to look up.
     * @return The results of the {@code getValueForScheme} calls on all the schemes in {@code schemes}.
     */
    public Object[] getValuesForSchemes(List<?> schemes) {
        return getJsonEntry().getValuesForSchemes(schemes);
    }

    @Override
    public String toString() {
        return super.toString() + " uid=" + this.uniqueItemId + " url=" + this.urlString;
    }

    /**
     * @param groupBySchemes The schemes on which we construct the {@link SectionGroupKey} instance.
     * @return Simply calls {@code new}.
     */
    public SectionGroupKey getSectionGroupKey(List<?> groupBySchemes) {
        // The key's values are in the same order as the schemes in groupBySchemes.
        return new SectionGroupKey(this.getValuesForSchemes(groupBySchemes));
    }

    @Override
    public final boolean isEntry() {
        return true;
    }

    @Override
    public final Entry getEntry() {
        return this;
    }

    @Override
    public final boolean isSection() {
        return false;
    }

    /**
     * Entries refer to articles and not control rows.
     */
    @Override
    public boolean isControlRow() {
        return false;
    }
}
