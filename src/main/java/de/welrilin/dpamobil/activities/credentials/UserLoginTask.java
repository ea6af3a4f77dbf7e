/*
 * Checks a set of credentials by fetching the login URL with them; the result is true exactly when
 * readFrom returns a reader, meaning an HTTP 200 answer without exception. The activity receives
 * it as a BooleanResultAspect and asks the task whether a connection error occurred to choose its
 * message.
 */
package de.welrilin.dpamobil.activities.credentials;

import de.welrilin.domain.loadable.HttpStreamReader;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an asynchronous login task used to authenticate the user.
 */
public class UserLoginTask extends CredentialsRelatedAsyncTask<Boolean> {
	
	protected static final Logger log = LoggerFactory.getLogger(UserLoginTask.class);

	/**
	 * Fixed at construction; readFrom builds the Authorization header from it.
	 */
	protected final ApplicationCredentials credentials;


	public UserLoginTask(ApplicationCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	protected ApplicationCredentials getCredentials() {
		return credentials;
	}

	@Override
	protected AsyncResultAspect<Boolean> createResultAspect() {
		return new UserLoginTask.BooleanResultAspect();
	}
	
	@Override
	protected Boolean doInBackground(URL... urls) {
		HttpStreamReader reader = readFrom(urls[0]);
		
		if(reader == null) {
			log.info("#credentials did not #work. #Username: {}", getCredentials().getUsername());
			return false;
		}
		
		log.debug("#credentials did #work. #Username: {}", getCredentials().getUsername());
		return true;
	}

	public static class BooleanResultAspect extends AsyncResultAspect<Boolean> { }
}
