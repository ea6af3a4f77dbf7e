package de.welrilin.dpamobil.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Adapter;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.welrilin.dpamobil.gallery.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container of small workarounds and HTML patches.
 */
public class Fix
{
	protected static final Logger log = LoggerFactory.getLogger(Fix.class);

	// ======================================================================

	private Fix() {}

	// ======================================================================

	public static void overridePendingFadeTransition(final Activity activity)
	{
	    // Uses the fade transitions on every API level.
	    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// ----------------------------------------------------------------------

	public static void setSrcInColorFilter(final Drawable drawable, final int color) {
		// Exactly one branch runs. BlendModeColorFilter exists from Q, and older versions use the
		// PorterDuff overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        }
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            //noinspection deprecation
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	// ----------------------------------------------------------------------

	public static SearchView modifySearchView(final SearchView searchView)
	{
	    {
		    // Make the search view's "plate" transparent:
			// The plate of the library's search view has the library's id.
			final int id = androidx.appcompat.R.id.search_plate;
			final View searchPlate = searchView.findViewById(id);
			// The plate view or its background may be absent, and then nothing is changed.
			if (null != searchPlate)
			{
				final Drawable background = searchPlate.getBackground();
				if (null != background)
				{
					// Alpha 0 hides the plate's background but keeps the view.
					background.setAlpha(0);
				}
			}
		}
		return searchView;
	}

	/**
	 * Returns a combined result of all of the "patch" routines.
	 * @param content The content to patch.
	 * @return The patched content.
	 */
	public static String contentWithReplacements(final String content)
	{
		// Applied innermost first: the href change, then http to https, then the viewport.
		return addViewport(contentReplaceHttpWithHttps(
				contentReplaceEmptyHrefBeforeFragment(content)));
	}

	/**
	 * Adds "width=device-width" to the first "initial-scale=1" setting of
	 * the viewport.
	 *
	 * @param content The HTML code to patch.
	 *
	 * @return The patched content.
	 */
	public static String addViewport(final String content)
	{
		log.debug("Patching #HTML code. Adding viewport to head section.");
		// Only the first match is replaced. "initial-scale=1" and "initial-scale=1.0" both become
		// "width=device-width, initial-scale=1.0". Without a match the content is unchanged.
		return content.replaceFirst("initial-scale=1(\\.0)?"
				, "width=device-width, initial-scale=1.0");
	}

	/**
	 * Inserts a "." dot before the "#cmd-show-images" fragment of an "href"
	 * that has no path part, like:
	 *     <pre>&lt;a href="#cmd-show-images" ...&gt;</pre>
	 * @param content The HTML content to patch.
	 * @return The patched content.
	 */
	public static String contentReplaceEmptyHrefBeforeFragment(final String content)
	{
		log.debug("Patching #HTML code. Fixing href for #cmd-show-images");
		// A plain text replace of every occurrence. The fragment name is matched as a prefix.
		return content.replace("href=\"#cmd-show-images", "href=\".#cmd-show-images");
	}

	/**
	 * Simple string replace to upgrade to https.
	 */
	public static String contentReplaceHttpWithHttps(final String content)
	{
		log.debug("Patching #HTML code. Rewriting all http:-urls to https.");
		// Replaces every occurrence anywhere in the text, not just in links.
		return content.replace("http://", "https://");
	}

	/**
	 * <p>Finds out if there is a fragment in the container with the given ID.
	 * If there is, does nothing.
	 * If there is not, adds the given fragment to that container.
	 *
	 * @param fragmentManager The {@link FragmentManager}.
	 * @param containerViewId The ID of the container to test.
	 * @param fragment The {@link Fragment} to possibly insert.
	 */
	public static void addFragmentIfNecessary(final FragmentManager fragmentManager, final int containerViewId, final Fragment fragment)
	{
		final Fragment fragmentCurrent = fragmentManager.findFragmentById(containerViewId);
		// Any fragment currently in the container counts, whatever its type.
		final boolean isFragmentAlreadyInBackStack = null != fragmentCurrent;
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (isFragmentAlreadyInBackStack)
		{
			log.debug("#fragment exists.");
		}
		else
		{
			fragmentTransaction.add(containerViewId, fragment);
		}
		// Committed even when nothing was added. commit() runs later, and throws if called after
		// the state was saved.
		fragmentTransaction.commit();

	}

	public static boolean isScreenOn(final PowerManager powerManager)
	{
		// Devices before M fall back to the deprecated isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return powerManager.isInteractive();
		}
		else
		{
			return powerManager.isScreenOn();
		}
	}

	public static void me(final String msg)
	{
		// Null messages are ignored.
		if (null != msg)
		{
			log.debug("#fix #me: {}", msg);
		}
	}

	/**
	 * <p>Takes the content of an HTML document and patches input fields of
	 * type "email" to be of type "text".
	 *
	 * @param content the HTML document to replace within.
	 * @return {@code content} or a patched {@code content}.
	 */
	public static String replaceEmailInputType(final String content)
	{
		log.debug("Patching #login #HTML code. Modifying #username field type.");
		// Only the exact double-quoted attribute is matched, on every input in the document.
		return content.replace("type=\"email\"", "type=\"text\"");
	}

	/**
	 * <p>Takes the content of an HTML document and patches all input fields
	 * with a "{@code autocapitalize=off}" attribute.
	 *
	 * @param content the HTML document to search and replace all input fields
	 *                in.
	 * @return {@code content}, with a slight patch added to it.
	 */
	public static String addAutoCapitalizeOffAttribute(final String content)
	{
		log.debug("Patching #login #HTML code. Adding autocapitalize=off to all input fields.");
		// Added to every tag starting with "<input", as an unquoted attribute.
		return content.replace("<input", "<input autocapitalize=off");
	}

	/**
	 * Adds styles that remove the focus outline of some HTML controls.
	 * @param content the HTML document to patch.
	 * @return the patched content.
	 */
	public static String addNoFocusOutlineStyle(final String content)
	{
		String result = content;
		final String[] additionalStyles = new String[]
		{
			  ".btn.btn-link.pull-right:focus { outline: 0; }\n"
			, "#close { outline: 0; }\n"
		};
		for (final String additionalStyle : additionalStyles)
		{
			// Each style goes after every "</style>". With no style element nothing is added, and
			// with two it is added twice.
			result = appendStyle(result, additionalStyle);
		}
		return result;
	}

	public static String appendStyle(final String content, final String additionalStyle)
	{
		// %n is the platform line separator, so "</style>" becomes "</style>", a newline, then
		// "<style type="text/css">X</style>".
		final String fmt = "</style>%n<style type=\"text/css\">%s</style>";
		return content.replace("</style>", String.format(fmt, additionalStyle));
	}

	// ----------------------------------------------------------------------

	public static void contextClick(View v)
	{
		// CONTEXT_CLICK exists from M on. Null views are ignored, and the resource flag can turn
		// haptics off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (null != v)
			{
				final Resources resources = v.getResources();
				if (resources.getBoolean(R.bool.add_haptic_context_clicks))
				{
					v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
				}
			}
		}
	}

	// ----------------------------------------------------------------------

	public static int ignoreItemViewTypeIfControlRowExists() {
		// Always returns -1.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}
}
