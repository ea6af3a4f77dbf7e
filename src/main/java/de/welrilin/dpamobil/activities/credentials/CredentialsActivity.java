package de.welrilin.dpamobil.activities.credentials;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewClientWithObservable;
import de.welrilin.dpamobil.urbanairship.PushTagsCollector;
import de.welrilin.dpamobil.util.Fix;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsActivity extends AppCompatActivity implements Observer {
	
	protected static final Logger log = LoggerFactory.getLogger(CredentialsActivity.class);

	/**
	 * Intent extra keys for the initial username and password, built from this class's package
	 * name plus a fixed suffix.
	 */
	public static final String KEY_USERNAME = CredentialsActivity.class.getPackage().getName() + ".KeyUsername";
	public static final String KEY_PASSWORD = CredentialsActivity.class.getPackage().getName() + ".KeyPassword";
	/**
	 * The current <code>username</code>, initially taken from the intent.
	 */
	protected String username;
	/**
	 * The current <code>password</code>, initially taken from the intent.
	 */
	protected String password;
	/**
	 * <code>null</code>, if no authentication task is currently running.
	 * Used to prevent further interactions while authentication task is in progress.
	 */
	protected UserLoginTask authenticationTask = null;


	/**
	 * Null becomes the empty string here, so the validation in attemptLogin and the JavaScript
	 * built in fillForm never receive null.
	 */
	public String getUsername() {
		return username == null?"":username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password == null?"":password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Missing extras read as empty strings, matching the getters above.
	 */
	protected String getUsernameFromIntent() {
		String username = getIntent().getStringExtra(KEY_USERNAME);
		return username == null ? "" : username;
	}

	protected String getPasswordFromIntent() {
		String password = getIntent().getStringExtra(KEY_PASSWORD);
		return password == null ? "" : password;
	}

	protected ApplicationCredentials createApplicationCredentialsFromIntent() {
		ApplicationCredentials applicationCredentials = new ApplicationCredentials();
		applicationCredentials.setUsername(getUsernameFromIntent());
		applicationCredentials.setPassword(getPasswordFromIntent());
		return applicationCredentials;
	}

	protected ApplicationCredentials createApplicationCredentialsFromInput() {
		ApplicationCredentials applicationCredentials = new ApplicationCredentials();
		applicationCredentials.setUsername(getUsername());
		applicationCredentials.setPassword(getPassword());
		return applicationCredentials;
	}

	/**
	 * Returns null when the intent data is not a valid URL; the failure is only logged, and both
	 * tasks are then executed with that null.
	 */
	protected URL getLoginUrlFromIntent() {
		String url = getIntent().getDataString();
		URL loginUrl = null;
		try {
			loginUrl = new URL(url);
		} catch (MalformedURLException e) {
			log.error("Intent has #invalid #login URL (URI): {}", url);
		}
		return loginUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // this line  should be first in this method

		setContentView(R.layout.activity_credentials_dialog);
		
		setUsername(getUsernameFromIntent());
		setPassword(getPasswordFromIntent());
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.action_bar_bottom_line));
		}
		
		WebView webView = getWebView();
		
		configureWebView(webView);
		
		getStatusViewMessageView().setText("");

		// The form load is posted rather than run inline, so it starts only after onCreate has
		// returned; the activity subscribes to the task before execute so the result cannot be
		// missed.
		Handler handler = new Handler();
		handler.post(() -> {
			final LoadCredentialsFormTask task = new LoadCredentialsFormTask();
			task.getObservable().addObserver(CredentialsActivity.this);
			task.execute(getLoginUrlFromIntent());
		});
		
	}
	
	protected void configureWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setAppCacheEnabled(false);
		webSettings.setBlockNetworkLoads(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setUseWideViewPort(false);
		// JavaScript must be on because fillForm drives the page through evaluateJavascript.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		webView.setHapticFeedbackEnabled(true);
		
		// Remote inspection of the WebView is turned on only for debuggable builds.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			WebView.setWebContentsDebuggingEnabled(true);

		CredentialsWebViewClient webViewClient = new CredentialsWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());
		
		// Subscribing here routes the client's login, close and page-load notifications to
		// update().
		webViewClient.getObservable().addObserver(this);
	}
	
	protected WebView getWebView() {
		return findViewById(R.id.credentials_webview);
	}
	
	protected View getStatusView() {
		return findViewById(R.id.credentials_status);
	}
	
	protected TextView getStatusViewMessageView() {
		return findViewById(R.id.credentials_status_message);
	}
	
	protected boolean hasAuthenticationTask() {
		return authenticationTask != null;
	}
	
	public void setAuthenticationTask(UserLoginTask authenticationTask) {
		this.authenticationTask = authenticationTask;
	}
	
	/**
	 * Starts the login process with a given user/password.
	 */
	public void attemptLogin(ApplicationCredentials credentials) {
		// While a UserLoginTask is running, a second login request is dropped rather than queued.
		if (hasAuthenticationTask()) {
			log.debug("Some authentication task is already active.");
			return;
		}
		
		setUsername(credentials.getUsername());
		setPassword(credentials.getPassword());

		// Each failed check sends its message to the form through fillForm, and the username check
		// runs last, so with an empty password and an empty username the page gets the password
		// message first and then the username-required message.
		boolean cancel = false;
		
		// Check for a valid password.
		if (TextUtils.isEmpty(getPassword())) {
			
			fillForm(getString(R.string.credentials_password_field_required));
			cancel = true;
			
		} else if (getPassword().length() < getResources().getInteger(R.integer.credentials_min_password_length)) {

			// A password shorter than the integer resource credentials_min_password_length is
			// rejected; with a minimum of 6, for example, 'abc12' fails here.
			fillForm(getString(R.string.credentials_password_to_short));
			cancel = true;

		}

		// Check for a username.
		if (TextUtils.isEmpty(getUsername())) {
			
			fillForm(getString(R.string.credentials_username_field_required));
			cancel = true;
			
		}
		if (!cancel) {
			// The task is stored before showSpinner runs, so the spinner shows the signing-in
			// message, and the stored task blocks further attempts until update() clears it.
			setAuthenticationTask(new UserLoginTask(credentials));
			showSpinner(true);
			
			authenticationTask.getObservable().addObserver(this);
			authenticationTask.execute(getLoginUrlFromIntent());
		}
	}
	
	/**
	 * Shows the progress UI and hides the login form, or the other way round.
	 */
	protected void showSpinner(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		// With no task running, the status text is cleared and the form is refilled without an
		// error; update() relies on this to reset the page after a login result.
		if(hasAuthenticationTask()) {
			getStatusViewMessageView().setText(R.string.credentials_progress_signing_in);
		} else {
			getStatusViewMessageView().setText("");
			fillForm(null);
		}

		final View statusView = getStatusView();
		
		// Both views are made visible before fading so the cross-fade can be seen, and only when
		// its animation ends is the faded-out view set to GONE.
		statusView.setVisibility(View.VISIBLE);
		statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				statusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		
		final View webView = getWebView();
		
		webView.setVisibility(View.VISIBLE);
		webView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				webView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

	protected void setWebViewContent(String unencodedData) {
		unencodedData = Fix.replaceEmailInputType(unencodedData);
		unencodedData = Fix.addAutoCapitalizeOffAttribute(unencodedData);
		unencodedData = Fix.addNoFocusOutlineStyle(unencodedData);
		
		// Encoding as Base64 and passing 'base64' to loadData keeps characters such as '#' or '%'
		// in the HTML from being read as URL syntax.
		String encodedData = Base64.encodeToString(unencodedData.getBytes(StandardCharsets.UTF_8),
				Base64.DEFAULT);
		WebView webView = getWebView();
		webView.loadData(encodedData, "text/html; charset=UTF-8", "base64");
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	protected static String escapeJavascript(String value) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	protected void fillForm(String error) {
		final ApplicationCredentials credentials = createApplicationCredentialsFromInput();

		// Calls the page's fill function with username, password, error text and an always-empty
		// fourth argument; when the credentials report initial values, username and password are
		// sent as empty strings.
		final String javascriptString = String.format("fill('%s', '%s', '%s', '%s')",
                 credentials.hasInitialValues() ? "" : escapeJavascript(getUsername()),
                 credentials.hasInitialValues() ? "" : escapeJavascript(getPassword()),
                 error == null ? "" : escapeJavascript(error),
                 ""
                 );
        getWebView().evaluateJavascript(javascriptString, null);
	}

	protected void updateCredentials() {
		// Writes the confirmed credentials into the shared default ApplicationCredentials, the
		// same object readFrom reinstalls as the default authenticator, then has the application
		// save its preferences and run its enable step.
		ApplicationCredentials applicationCredentials = ApplicationCredentials.getDefaultInstance();
		applicationCredentials.setUsername(getUsername());
		applicationCredentials.setPassword(getPassword());
		DPAMobileApplication.getInstance().savePreferences();
		DPAMobileApplication.getInstance().enableUrbanAirShip();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object aspect) {
		// The checks below are independent ifs, not an else chain; each aspect object created in
		// these files matches only its own branch.
		if (aspect instanceof UserLoginTask.BooleanResultAspect) {
			UserLoginTask.BooleanResultAspect result = (UserLoginTask.BooleanResultAspect) aspect;
			
			// The task is cleared before showSpinner(false) so the spinner takes its no-task
			// branch and a new login becomes possible.
			setAuthenticationTask(null);
			showSpinner(false);
			fillForm(null);
			
			Boolean credentialsWork = result.getResult();
			
			// Boolean.TRUE.equals also treats a null result as failure.
			if (Boolean.TRUE.equals(credentialsWork)) { // credentials did work => finish activity & integrate with main app
				log.info("#credentials did #work. Resetting #ua push tags");

				PushTagsCollector.getDefaultInstance().reset();

				updateCredentials();
				setResult(RESULT_OK);
				finish();

			} else {
				// readFrom sets isConnectionError on an I/O failure, so a network problem is
				// reported differently from rejected credentials.
				if (result.getTask().isConnectionError()) {
					fillForm(getResources().getString(R.string.credentials_connection_error));
				} else {
					fillForm(getResources().getString(R.string.credentials_wrong));
				}
			}
		}

		if (aspect instanceof LoadCredentialsFormTask.StringResultAspect) {
			LoadCredentialsFormTask.StringResultAspect result = (LoadCredentialsFormTask.StringResultAspect)aspect;
			setWebViewContent(result.getResult());
			showSpinner(false);
			fillForm(null);
		}
		
		if (aspect instanceof CredentialsWebViewClient.CloseActionAspect) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
		if (aspect instanceof CredentialsWebViewClient.LoginActionAspect) {
			CredentialsWebViewClient.LoginActionAspect result = (CredentialsWebViewClient.LoginActionAspect)aspect;
			attemptLogin(result.getCredentials());
		}

		// A finished page load hides the spinner and refills the form, so the newly loaded page
		// receives the current values.
		if (WebViewClientWithObservable.NOTIFICATION_PAGELOAD_FINISHED.equals(aspect)) {
			showSpinner(false);
			fillForm(null);
		}

		if (WebViewClientWithObservable.NOTIFICATION_PAGELOAD_STARTED.equals(aspect)) {
			showSpinner(true);
		}

	}
}
