package de.welrilin.dpamobil.activities.credentials;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewClientUsingCredentialsAndURLLoadOverride;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewClientWithObservable;
import de.welrilin.dpamobil.util.MailActivityLauncher;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsWebViewClient extends WebViewClientWithObservable {
	
	protected static final Logger log = LoggerFactory.getLogger(CredentialsWebViewClient.class);
	public static final Pattern MAILTO_REGEX = WebViewClientUsingCredentialsAndURLLoadOverride.MAILTO_REGEX;
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return handleOverrideUrlLoading(view, request.getUrl().toString());
	}

    @Deprecated
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return handleOverrideUrlLoading(view, url);
	}
	
	/**
	 * Both shouldOverrideUrlLoading variants end here, so older and newer WebView callbacks behave
	 * alike.
	 */
	public boolean handleOverrideUrlLoading(WebView view, String url) {
		url = url.trim();
		performHapticFeedback(view);
		
		Matcher matcher = MAILTO_REGEX.matcher(url);
		if (matcher.find()) {
			startEmailActivity(view, matcher.group(1));
			return true;
		} else if (url.toLowerCase(Locale.ROOT).startsWith("action://login")) {
			Uri uri = Uri.parse(url);
			LoginActionAspect aspect = new LoginActionAspect(uri);
			
			getObservable().setChanged();
			getObservable().notifyObservers(aspect);

			return true;
		} else if (url.toLowerCase(Locale.ROOT).startsWith("action://close")) {
			// CloseActionAspect carries no data, so an empty anonymous instance is enough for
			// update() to recognise it by type.
			CloseActionAspect aspect = new CloseActionAspect() {};
			
			getObservable().setChanged();
			getObservable().notifyObservers(aspect);

			return true;
		} else {
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			// start an external activity (e.g. a browser) with the given url
			try {
				// When no app handles the URL, the exception is only logged and the link does
				// nothing.
				view.getContext().startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				log.info("No #activity for #URL: {}", url);
			}
		}
		
		return true;
	}

	protected void startEmailActivity(final WebView view, final String address) {
		final String subject = view.getContext().getResources().getString(R.string.credentials_mailto_subject);

		MailActivityLauncher.launchWithUrl(view.getContext(), address, subject, null);
	}

	
	protected static class LoginActionAspect {
		final String username;
		final String password;
		
		protected LoginActionAspect(Uri uri) {
			// getQueryParameter decodes the values and yields null for a missing parameter.
			this.username = uri.getQueryParameter("username");
			this.password = uri.getQueryParameter("password");
		}
		
		public ApplicationCredentials getCredentials() {
			ApplicationCredentials credentials = new ApplicationCredentials();
			
			credentials.setUsername(username);
			credentials.setPassword(password);
			
			return credentials;
		}
	}
	
	protected static interface CloseActionAspect { 
		
	}
}
