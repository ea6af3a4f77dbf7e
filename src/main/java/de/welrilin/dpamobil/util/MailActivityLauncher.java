package de.welrilin.dpamobil.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.app.ShareCompat;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.gallery.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Launches mail-related {@link Activity}s and {@link Intent}s.
 */
public class MailActivityLauncher
{
	protected static final Logger log = LoggerFactory.getLogger(MailActivityLauncher.class);

	// ======================================================================

	public static final String STYLE_TAG = "style", ASIDE_TAG = "aside";

	// ======================================================================

    private MailActivityLauncher() {}

	// ======================================================================

	/**
	 * Launches an {@link Intent} of {@linkplain Intent#ACTION_SEND} with the
	 * given URI as data of type "text/html".
	 *
	 * @param context the {@linkplain Context} to start the activity from.
	 * @param uri The URI to launch.
	 * @param subject The subject for the mail that will be sent, or {@code null}.
	 * @param text The text/email content that will be sent, or {@code null}.
	 */
	public static void launchWithUrl(final Context context, final String uri, final String subject, final String text)
	{
		// The uri becomes the intent data, typed text/html.
		final Uri uriParsed = Uri.parse(uri);
		final Intent intentToSend = new Intent();
		intentToSend.setAction(Intent.ACTION_SEND);
		intentToSend.setDataAndType(uriParsed, "text/html");
		// Set specific subject, if not null ...
		if (null != subject)
		{
			intentToSend.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// Set specific text (body), if not null ...
		if (null != text)
		{
			intentToSend.putExtra(Intent.EXTRA_TEXT, text);
		}
		// Start in a new task and let the receiver read the URI.
		intentToSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intentToSend);
	}

	// ----------------------------------------------------------------------

	/**
	 * Strips the given HTML string from the {@link
	 * MailActivityLauncher#STYLE_TAG} elements in the head and the {@link
	 * MailActivityLauncher#ASIDE_TAG} elements in the body, and returns the result.
	 * @param html The HTML-string to strip.
	 * @return The stripped HTML.
	 */
	public static String stripContent(final String html)
	{
		// Jsoup always builds head and body, so neither is null even for a fragment.
		final Document document = Jsoup.parse(html);
		final Element head = document.head();
		// Only style elements in head and aside elements in body are removed; those elsewhere are
		// kept.
		final Elements tagStyles = head.getElementsByTag(STYLE_TAG);
		if (!tagStyles.isEmpty())
		{
			tagStyles.remove();
		}
		final Element body = document.body();
		final Elements tagAsides = body.getElementsByTag(ASIDE_TAG);
		if (!tagAsides.isEmpty())
		{
			tagAsides.remove();
		}
		// Returns the whole re-serialized document, with html, head and body tags, not the
		// original text.
		return document.outerHtml();
	}

	// ----------------------------------------------------------------------

	/**
	 * <p>Starts the mail activity, sending the current entry's contents.
	 * @param activity the {@linkplain Activity} to start the chooser from.
	 * @param entry the {@linkplain Entry} the user wants to forward.
	 */
	public static void launchWithEntry(final Activity activity, final Entry entry)
	{
		log.debug("#starting mail activty for #entry: {}", entry);

		final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		// message/rfc822 makes the chooser offer apps that handle email.
		builder.setType("message/rfc822");

		final String entrySubject = entry.getTitle();
		if (null != entrySubject)
		{
			builder.setSubject(entrySubject);
		}
		final String entryContent = entry.getEntryContent();
		if (null != entryContent)
		{
			// A null title or content simply leaves that part out.
			builder.setHtmlText(stripContent(entryContent));
		}
		// Set the title:
		final Resources resources = activity.getResources();
		final String chooserTitle = resources.getString(R.string.share_intent_chooser);
		builder.setChooserTitle(chooserTitle);

		// Start via intent:
		final Intent intent = builder.createChooserIntent();
		// NEW_DOCUMENT shows the chooser as its own entry in recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
