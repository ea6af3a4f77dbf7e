/*
 * Turns text containing <em>…</em> markup into a SpannableStringBuilder in which the tags are
 * removed and each enclosed text gets a background color span. Text with no tag pair is returned
 * unchanged as the original String. Matching ignores case, crosses newlines and is non-greedy, so
 * each opening tag pairs with the nearest closing tag.
 */
package de.welrilin.dpamobil.uiwidgets.textview;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Emphasis {

	static final Pattern EM_PATTERN = Pattern.compile("<em>(.*?)</em>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * A single Matcher is reused through reset, so calls on one instance must not overlap.
	 */
	protected Matcher matcher = EM_PATTERN.matcher("");

	protected int emphasisColor = Color.YELLOW;

	protected Matcher getMatcher() {
		return matcher;
	}

	public int getEmphasisColor() {
		return emphasisColor;
	}

	public void setEmphasisColor(int emphasisColor) {
		this.emphasisColor = emphasisColor;
	}

	protected CharSequence createSpannedIfNeeded(String text) {
		Matcher matcher = getMatcher().reset(text);

		int pos = 0;
		SpannableStringBuilder resultText = null;

		// Example: "a <em>b</em> c" appends the region "a ", then "b" with a span over index 2 to
		// 3. pos then moves past </em>, and the tail " c" is appended after the loop.
		while (matcher.find(pos)) {
			String regionText = text.substring(pos, matcher.start());

			if (resultText == null) {
				resultText = new SpannableStringBuilder(regionText);
			} else {
				resultText.append(regionText);
			}

			String matchText = matcher.group(1);
			if (matchText != null) {
				resultText.append(matchText);
				int end = resultText.length();
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps the highlight from spreading over text appended
				// later.
				resultText.setSpan(new BackgroundColorSpan(getEmphasisColor()), end - matchText.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			pos = matcher.end();
		}

		// Both conditions hold only when find never succeeded.
		if (pos == 0 && resultText == null) {
			return text;
		}

		resultText.append(text.substring(pos));

		return resultText;
	}
}
