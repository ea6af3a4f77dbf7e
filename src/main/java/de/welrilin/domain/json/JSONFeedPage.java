/*
 * Wraps one feed page JSON object, keeping its "entries" as a list of JSONEntry objects and
 * reading links, events, the search template and sort or group settings straight from the JSON on
 * each call. The edit methods (add, update, delete, delete many) never change the list in place:
 * each copies it, edits the copy and returns a new page that shares the same JSONObject. Event
 * getters scan "_events" for the first push or poll SSE description. Link getters scan "links" for
 * the first matching rel, and both return null when nothing matches.
 */
package de.welrilin.domain.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONFeedPage extends AbstractJSONObject {
	protected final static Logger Logger = LoggerFactory
			.getLogger(JSONFeedPage.class);
	/**
	 * Filled only by the constructors; the edit methods build new pages instead of changing it.
	 */
	protected final List<JSONEntry> jsonEntries;
	
	public JSONFeedPage(final JSONObject jsonObject) {
		super(jsonObject);
		// Entries are copied out of the iterable once, so later reads use this list and not the
		// JSON array.
		final Iterator<JSONEntry> entries = iterableFromJSONObject("entries", JSONEntry.class).iterator();
		jsonEntries = new ArrayList<JSONEntry>();
		while (entries.hasNext()) {
			jsonEntries.add(entries.next());
		}
	}

	public JSONFeedPage(final JSONObject jsonObject, final List<JSONEntry> jsonEntries) {
		super(jsonObject);
		// Copies the caller's list, so later changes to that list do not reach this page.
		this.jsonEntries = new ArrayList<JSONEntry>();
		this.jsonEntries.addAll(jsonEntries);
	}
	
	/**
	 * Read-only view of the live list; getCopyOfJSONEntries gives a list the caller may change.
	 */
	public List<JSONEntry> getJSONEntries() {
		return Collections.unmodifiableList(jsonEntries);
	}
	
	public List<JSONEntry> getCopyOfJSONEntries() {
		final List<JSONEntry> result = new ArrayList<JSONEntry>();
		result.addAll(jsonEntries);
		return result;
	}
	
	/**
	 * Returns a new page with the entry appended at the end; this page keeps its old list.
	 */
	public JSONFeedPage addJsonEntry(JSONEntry jsonEntry) {
		List<JSONEntry> newEntries = getCopyOfJSONEntries();
		newEntries.add(jsonEntry);
		return new JSONFeedPage(getJsonObject(), newEntries);
	}
	
	/**
	 * Finds the first entry equal to the argument by JSONEntry.equals and puts the argument in its
	 * place in a new page; returns null and builds nothing when no entry matches.
	 */
	public JSONFeedPage updateJsonEntry(JSONEntry jsonEntry) {
		List<JSONEntry> newEntries = getCopyOfJSONEntries();
		int entryIndex = newEntries.indexOf(jsonEntry);
		if (-1 == entryIndex) return null;
		newEntries.set(entryIndex, jsonEntry);
		return new JSONFeedPage(getJsonObject(), newEntries);
	}

	/**
	 * Removes only the first equal entry, in a new page; returns null when no entry matches.
	 */
	public JSONFeedPage deleteJsonEntry(JSONEntry jsonEntry) {
		List<JSONEntry> newEntries = getCopyOfJSONEntries();
		int entryIndex = newEntries.indexOf(jsonEntry);
		if (-1 == entryIndex) return null;
		newEntries.remove(entryIndex);
		return new JSONFeedPage(getJsonObject(), newEntries);
	}

	/**
	 * Removes one matching entry per list element, in order; a single missing entry makes the
	 * whole call return null, so a partly edited page is never returned. Naming the same entry
	 * twice needs two equal entries in the page.
	 */
	public JSONFeedPage deleteManyJsonEntries(List<JSONEntry> jsonEntries) {
		List<JSONEntry> newEntries = getCopyOfJSONEntries();
		for (JSONEntry jsonEntry : jsonEntries)
		{
			int entryIndex = newEntries.indexOf(jsonEntry);
			if (-1 == entryIndex) return null;
			newEntries.remove(entryIndex);
		}
		return new JSONFeedPage(getJsonObject(), newEntries);
	}

	public Iterable<JSONEventDescription> getEvents() {
		return iterableFromJSONObject("_events", JSONEventDescription.class);
	}

	public Iterable<JSONLinkDescription> getLinks() {
		return iterableFromJSONObject("links", JSONLinkDescription.class);
	}

	public Date getUpdated() {
		return dateFromJsonObject("updated");
	}

	public String getTitle() {
		return stringFromJsonObject("title");
	}

	public List<?> getGroupBy() {
		return listFromJsonObject("_group_by");
	}

	public List<?> getSortBy() {
		return listFromJsonObject("_sort_by");
	}

	/**
	 * optBoolean gives false when "initially_show_login" is missing.
	 */
	public boolean shouldInitiallyShowLogin() {
		return getJsonObject().optBoolean("initially_show_login");
	}

	public String getPushSseHref() {
		JSONEventDescription evt = getPushSseEventDescription();
		if (null == evt) {
			return null;
		} else {
			return evt.getRelativeUrlString();
		}
	}

	public String getPushSseLastEventId() {
		JSONEventDescription evt = getPushSseEventDescription();
		if (null == evt) {
			return null;
		} else {
			return evt.getLastEventId();
		}
	}

	// polling sse section
	public String getPollSseHref() {
		JSONEventDescription evt = getPollSseEventDescription();
		if (null == evt) {
			return null;
		} else {
			return evt.getRelativeUrlString();
		}
	}

	/**
	 * With no poll SSE event, this falls back to
	 * JSONEventDescription.DEFAULT_POLL_INTERVAL_SECONDS instead of signalling absence as the
	 * other getters do with null.
	 */
	public int getPollSseIntervalSeconds() {
		JSONEventDescription evt = getPollSseEventDescription();
		if (null == evt) {
			return JSONEventDescription.DEFAULT_POLL_INTERVAL_SECONDS;
		} else {
			return evt.getPollIntervalSeconds();
		}
	}

	public String getPollSseLastEventId() {
		JSONEventDescription evt = getPollSseEventDescription();
		if (null == evt) {
			return null;
		} else {
			return evt.getLastEventId();
		}
	}

	// end polling sse section

	public JSONEventDescription getPushSseEventDescription() {
		for (JSONEventDescription evt : getEvents()) {
			if (evt.isPushSSE())
				return evt;
		}
		return null;
	}

	public JSONEventDescription getPollSseEventDescription() {
		for (JSONEventDescription evt : getEvents()) {
			if (evt.isPollSSE())
				return evt;
		}
		return null;
	}

	public JSONEventDescription getUAAPNSEventDescription() {
		for (JSONEventDescription evt : getEvents()) {
			if (evt.isUAAPNS())
				return evt;
		}
		return null;
	}

	/**
	 * The channel comes from the poll SSE event, not the push one.
	 */
	public String getChannel() {
		JSONEventDescription evt = getPollSseEventDescription();
		if (null == evt) {
			return null;
		} else {
			return evt.getChannel();
		}
	}

	/**
	 * Returns the href of the first link that passes isTodayFeedLink; the next four getters use
	 * the same first-match scan with their own check.
	 */
	public String getTodayFeedHref() {
		for (JSONLinkDescription lnk : getLinks()) {
			if (lnk.isTodayFeedLink())
				return lnk.getHref();
		}
		return null;
	}

	public String getLoginHref() {
		for (JSONLinkDescription lnk : getLinks()) {
			if (lnk.isLoginLink())
				return lnk.getHref();
		}
		return null;
	}

	public String getNextHref() {
		for (JSONLinkDescription lnk : getLinks()) {
			if (lnk.isNextLink())
				return lnk.getHref();
		}
		return null;
	}

	public String getPreviousHref() {
		for (JSONLinkDescription lnk : getLinks()) {
			if (lnk.isPreviousLink())
				return lnk.getHref();
		}
		return null;
	}

	public String getFirstHref() {
		for (JSONLinkDescription lnk : getLinks()) {
			if (lnk.isFirstLink())
				return lnk.getHref();
		}
		return null;
	}

	/**
	 * Only the first "_search" item is used; the result is null when the array yields nothing.
	 */
	public JSONSearchTemplateDescription getSearchTemplateDescription() {
		final Iterator<JSONSearchTemplateDescription> iterator = iterableFromJSONObject("_search", JSONSearchTemplateDescription.class).iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}
}
