/*
 * Supplies the HTTP credentials for the server. Username and password fall back to resource
 * values, in debug or release variants, while unset. Non-initial credentials are saved to
 * SharedPreferences with the password AES-encrypted under a key built from the username. As a
 * java.net.Authenticator it offers credentials only for the configured realm and the start URL's
 * host, and it reverts to the initial values and throws AuthenticationException when the same URI
 * asks again within 57 seconds. The mutable state is the credentials, the PasswordAuthentication
 * built from them, which setters clear, and the last request URI and time.
 */
package de.welrilin.dpamobil.credentials;

import android.content.SharedPreferences;
import android.util.Base64;

import de.welrilin.domain.credentials.AuthenticationException;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.activities.credentials.AES;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.util.Utils;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credentials to access the server.
 */
public class ApplicationCredentials extends Authenticator {
	/**
	 * 57000 ms is a window of 57 seconds.
	 */
	public static final long LAST_AUTHENTICATION_TIME_DIFF_MS = 57000L;
	
    public static final String AUTH_HEADERFIELD = "Authorization";
    public static final String BASIC_PREFIX = "Basic ";
    
    private static final String SALT = "SALT_PLACEHOLDER";
    
    public static final String KEY_USERNAME;
    public static final String KEY_PASSWORD;
    public static final String KEY_USE_AES;
    protected static ApplicationCredentials defaultInstance;
    protected final static Logger log = LoggerFactory.getLogger(ApplicationCredentials.class);
    
    static {
        // Keys are the package name plus a suffix, e.g.
        // "de.welrilin.dpamobil.credentialsKeyUsername".
        String packageName = ApplicationCredentials.class.getPackage().getName();
    	KEY_USERNAME = packageName + "KeyUsername";
    	KEY_PASSWORD = packageName + "KeyPassword";
    	KEY_USE_AES = packageName + "KeyUseAES";
    }
    
    protected final static String USERNAME_FROM_RESOURCES;
    protected final static String PASSWORD_FROM_RESOURCES;
    protected final static String REALM_FROM_RESOURCES;
    
    static {
        // These read the application's resources during class initialization, so the application
        // instance must exist before this class is first used.
        USERNAME_FROM_RESOURCES = Utils.isDebug() ? DPAMobileApplication.getInstance().getResources().getString(R.string.initial_username_debug) : DPAMobileApplication.getInstance().getResources().getString(R.string.initial_username);
        PASSWORD_FROM_RESOURCES = Utils.isDebug() ? DPAMobileApplication.getInstance().getResources().getString(R.string.initial_password_debug) : DPAMobileApplication.getInstance().getResources().getString(R.string.initial_password);
        REALM_FROM_RESOURCES = Utils.isDebug() ? DPAMobileApplication.getInstance().getResources().getString(R.string.authentication_realm_debug) : DPAMobileApplication.getInstance().getResources().getString(R.string.authentication_realm);
    }
    
    protected String username, password;
    protected PasswordAuthentication passwordAuthentication;
    protected String host = null;
    protected long lastRequestDate;
    protected URI lastRequestUri;
    
    /**
     * Created on first call and reused afterwards.
     */
    public static ApplicationCredentials getDefaultInstance() {
    	if (defaultInstance == null) {
    		defaultInstance = new ApplicationCredentials();
    	}
    	return defaultInstance;
    }
    
    public static ApplicationCredentials getInitialCredentials() {
        // A fresh instance has no username or password set, so its getters return the resource
        // values.
        return new ApplicationCredentials();
    }

    public String getUsername() {
        // A null field means the value from the resources is used.
        return username == null ? USERNAME_FROM_RESOURCES : username;
    }
    
    public String getPassword() {
        return password == null ? PASSWORD_FROM_RESOURCES : password;
    }
    
    public void revertToInitialCredentials() {
    	username = null;
    	password = null;
    	// The cached authentication is cleared too, so the next request builds one from the
    	// resource values.
    	passwordAuthentication = null;
    }

    public void setUsername(final String username) {
        this.username = username;
        // Clearing the cached authentication makes the next getPasswordAuthentication use the new
        // value.
        this.passwordAuthentication = null;
    }

    public void setPassword(final String password) {
        this.password = password;
        this.passwordAuthentication = null;
    }

    public void readFromPreferences(final SharedPreferences preferences) {
    	// Username, always from preferences:
    	final String username = preferences.getString(KEY_USERNAME, null);
    	// A missing key gives null, which means the resource username.
    	setUsername(username);
    	// Password: Read from preferences and decrypt if required:
        final String passwordFromPreferences = preferences.getString(KEY_PASSWORD, null);
        if (!preferences.getBoolean(KEY_USE_AES, false)) {
            // Previous implementation or no credentials in preferences:
            setPassword(passwordFromPreferences);
            // Re-saving stores the password encrypted and sets the AES flag, or removes the keys
            // if the values equal the resource ones.
            saveToPreferences(preferences);
            if (Utils.isDebug()) {
            	log.debug("#credentials updated for use with #AES (or saved initially)");
            }
        }
        else {
            // Credentials in preferences or initial credentials loaded:
            final AES aesInstance = new AES();
            try {
                // The key depends on the stored username, the same one saveToPreferences used when
                // encrypting.
                final String clearPassword = aesInstance.decrypt(passwordFromPreferences, keyFor(username));
                setPassword(clearPassword);
            } 
            catch (final Exception exception) {
        		log.error("Internal error", exception);
        		// Internal error during preference handling: revert to initial credentials:
                revertToInitialCredentials();
                // Saving the reverted state removes the stored keys, so the next read starts from
                // the resource values.
                saveToPreferences(preferences);
        		log.info("#credentials reverted");
            }
        }
    }
    
    protected void removeCredentialsKeys(final SharedPreferences.Editor editor) {
		// Initial credentials- remove keys to use the initial credentials:
		editor.remove(KEY_USERNAME);
		editor.remove(KEY_PASSWORD);
		editor.remove(KEY_USE_AES);
		log.debug("#credentials removed from #preferences");
    }
    
    protected String keyFor(final String username) {
    	// The key is SALT joined with the username, so changing either makes stored passwords fail
    	// to decrypt, which leads readFromPreferences into its revert path.
    	return SALT + username;
    }

    public void saveToPreferences(final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        // Initial values are not stored; removing the keys makes the next read fall back to the
        // resources.
        if (!hasInitialValues()) {
        	final String username = getUsername();
        	editor.putString(KEY_USERNAME, username);
            // Encrypt password:
            final AES aesInstance = new AES();
            final String clearPassword = getPassword();
            try {
            	final String encryptedPassword = aesInstance.encrypt(clearPassword, keyFor(username));
                // Save it to preferences:
                editor.putString(KEY_PASSWORD, encryptedPassword);
                editor.putBoolean(KEY_USE_AES, true);
            } 
            catch (final Exception exception) {
        		// The removal in removeCredentialsKeys overrides the username put earlier in the
        		// same editor.
        		log.error("Internal error", exception);
        		// Revert to initial credentials:
        		removeCredentialsKeys(editor);
            }
        }
        else {
        	removeCredentialsKeys(editor);
        }
        // apply writes the changes asynchronously.
        editor.apply();
        log.debug("Applied #preferences.");
    }


    public String getHost() {
    	if (host == null) {
    		// The host is taken from the start URL once and kept; a malformed start URL raises
    		// IllegalStateException.
    		final String startupUrlString = DPAMobileApplication.getInstance().getStartUrlString();
    		try {
				host = new URL(startupUrlString).getHost();
			} catch (final MalformedURLException exception) {
				log.error("#startup #URL cannot be parsed as an URL.", exception);
				throw new IllegalStateException("Invalid startup URL");
			}
    	}
        return host;
    }
    
    /**
     * @return True if current username and password are equal to the values from the resources.
     */
    public boolean hasInitialValues() {
        // Both must match: the resource username with a different password does not count as
        // initial.
        return getUsername().equals(USERNAME_FROM_RESOURCES) && getPassword().equals(PASSWORD_FROM_RESOURCES);
    }
    
    public String getRealm() {
        return REALM_FROM_RESOURCES;
    }

    public String getAuthHeaderValue() {
        final String usernamePassword = getUsername() + ':' + getPassword();
        // Basic scheme: "user:password" in Base64 without line breaks, e.g. "a:b" gives "Basic
        // YTpi".
        return ApplicationCredentials.BASIC_PREFIX + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
    }
    
    protected URI getRequestingUri() {
    	final URL requestingURL = getRequestingURL();
		try {
			// An unconvertible URL gives null, which Objects.equals below then compares like any
			// other URI.
			return requestingURL.toURI();
		} catch (final URISyntaxException exception) {
			return null;
		}
    }
    
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
    	final long now = System.currentTimeMillis();
    	final URI requestingUri = getRequestingUri();
    	// Example: the same URI asking again 30 s after the last accepted request gives 30000 <
    	// 57000 and throws; after 60 s it proceeds. The time is not updated when this throws, so
    	// retries keep failing until the window from the last accepted request has passed.
    	if (Objects.equals(requestingUri, lastRequestUri) &&  now - lastRequestDate < LAST_AUTHENTICATION_TIME_DIFF_MS) {
    		// Suppress multiple authentication requests to the same URI during a (small) timeframe by throwing an unchecked exception.
    		revertToInitialCredentials();
    		throw new AuthenticationException(requestingUri);
    	}
    	// The request is recorded even if the realm or host checks below return null.
    	lastRequestDate = now;
    	lastRequestUri = requestingUri;
    	final String requestingPrompt = getRequestingPrompt();
    	log.debug("#authentication #prompt (#realm): {}", requestingPrompt);
    	// Any prompt other than the configured realm gets no credentials.
    	if (!requestingPrompt.equals(getRealm())) {
    		return null;
    	}
		// Credentials are offered only to the start URL's host.
		if (!getRequestingURL().getHost().equals(getHost())) {
			return null;
		}
    	if (passwordAuthentication == null) {
    		// The built authentication is reused until a setter or revertToInitialCredentials
    		// clears it.
    		this.passwordAuthentication = new PasswordAuthentication(getUsername(), getPassword().toCharArray());
    	}
		return this.passwordAuthentication;
    }
    
    public String getAuthHeaderField() {
    	return AUTH_HEADERFIELD;
    }
}
