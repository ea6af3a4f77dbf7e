/*
 * Keeps a process-wide set of push tags and sends the full tag set to the Airship push manager
 * whenever new tags arrive. A shared default instance reads one optional extra tag from resources
 * when it is built. addTags merges tags into the local set and pushes the set only if it grew.
 * getAllTagsCollected joins the collected tags with the extra tag on each call.
 */
package de.welrilin.dpamobil.urbanairship;

import com.urbanairship.UAirship;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages collected push tags for the app.
 */
public class PushTagsCollector
{
	protected static final Logger log = LoggerFactory.getLogger(PushTagsCollector.class);

	// ======================================================================

	protected static PushTagsCollector defaultInstance = new PushTagsCollector();
	/**
	 * The instance is created when the class loads, so DPAMobileApplication.getInstance() must
	 * already return the application by then.
	 */
	public static PushTagsCollector getDefaultInstance() {return defaultInstance;}

	// ----------------------------------------------------------------------

	protected final Set<String> tagsCollected = new HashSet<>();
	protected final Set<String> additionalPushTags;

	// ----------------------------------------------------------------------

	public PushTagsCollector() {
		// The extra tag is trimmed, so a blank resource value adds no tag at all.
		final String additionalPushTag =
				DPAMobileApplication.getInstance()
						.getResources()
						.getString(R.string.urban_airship_additional_push_tag)
						.trim();
		final Set<String> additionalSet = new HashSet<>();
		if (!additionalPushTag.isEmpty()) {
			additionalSet.add(additionalPushTag);
		}
		additionalPushTags = Collections.unmodifiableSet(additionalSet);
	}

	// ----------------------------------------------------------------------

	public void addTags(final List<String> tags) {
		// When Urban Airship is switched off, nothing is collected and nothing is sent.
		if (!Utils.useUrbanAirship()) { return; }
		final int count = getTagsCollected().size();
		getTagsCollected().addAll(tags);
		// A size change shows whether any tag was new. For example, with {a} already held, adding
		// [a] keeps size 1 and sends nothing, while adding [a, b] grows it to 2 and sends {a, b}
		// plus the extra tag.
		if (getTagsCollected().size() != count) {
			if (log.isDebugEnabled())
			{
				log.debug("Setting #ua #push #tags: {}", Arrays.toString(tags.toArray()));
			}
			// setTags receives the union of the collected tags and the extra tag, not just the
			// tags passed in.
			UAirship.shared().getPushManager().setTags(getAllTagsCollected());
		}
		else
		{
			log.debug("#ua #push #tags did not change.");
		}
	}

	// ----------------------------------------------------------------------

	public void reset() {getTagsCollected().clear();}

	// ----------------------------------------------------------------------

	protected Set<String> getTagsCollected() {return tagsCollected;}

	// ----------------------------------------------------------------------

	public Set<String> getAllTagsCollected()
	{
		// A new set is built on each call, so later changes do not alter a set that was already
		// returned.
		final Set<String> allTags = new HashSet<>();
		allTags.addAll(getTagsCollected());
		allTags.addAll(getAdditionalPushTags());
		return Collections.unmodifiableSet(allTags);
	}

	public Set<String> getAdditionalPushTags() { return additionalPushTags; }
}
