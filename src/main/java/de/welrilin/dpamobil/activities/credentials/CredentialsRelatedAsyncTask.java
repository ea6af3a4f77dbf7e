/*
 * Base for background tasks that fetch a URL with an explicit Authorization header built from
 * credentials the subclass supplies. A subclass's doInBackground calls readFrom, which returns a
 * reader holding the body, or null on failure, and records a connection-error flag and the
 * Content-Encoding header on the task as it goes. onPostExecute then wraps the result and this
 * task in the aspect object the subclass creates and notifies observers on the main thread.
 */
package de.welrilin.dpamobil.activities.credentials;

import android.os.AsyncTask;

import de.welrilin.domain.loadable.HttpStreamReader;
import de.welrilin.domain.utils.ObservableWithWeakReferences;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CredentialsRelatedAsyncTask<R> extends AsyncTask<URL, Void, R> {
	private static final Logger log = LoggerFactory.getLogger(CredentialsRelatedAsyncTask.class);

	protected static final String AUTH_HEADERFIELD = "Authorization";
	/**
	 * Only HTTP 200 counts as success; any other status, even 204, makes readFrom return null.
	 */
	protected static final Set<Integer> ACCEPTABLE_STATUS_CODES = Collections.singleton(HttpURLConnection.HTTP_OK);
	
	/**
	 * @return true IFF the given http status code represents a valid status.
	 */
	public boolean isAcceptableStatusCode(int statusCode) {
		return ACCEPTABLE_STATUS_CODES.contains(statusCode);
	}
	
	final ObservableWithWeakReferences observable = new ObservableWithWeakReferences();
	
	public ObservableWithWeakReferences getObservable() {
		return observable;
	}

	// flag that allows us to distinguish between wrong credentials and any kind of network / connection error
	private boolean isConnectionError = false;

	public boolean isConnectionError() {
		return isConnectionError;
	}

	public void setConnectionError(boolean connectionError) {
		isConnectionError = connectionError;
	}

	private String contentEncoding;

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	protected abstract ApplicationCredentials getCredentials();

	protected HttpStreamReader readFrom(URL url) {
		HttpStreamReader reader = null;

		try {
			HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection
					.setUseCaches(false);
			httpURLConnection.setRequestProperty(AUTH_HEADERFIELD,
					getCredentials().getAuthHeaderValue()); // set authorization header
			// The process-wide default Authenticator is removed during the request so it cannot
			// answer an authentication challenge in place of the explicit header; the finally
			// block reinstalls the default ApplicationCredentials.
			Authenticator.setDefault(null);

			reader = new HttpStreamReader(httpURLConnection.getInputStream());

			// The body is read before the status is checked, so a non-200 answer that still
			// delivers a body yields null without setting the connection flag.
			reader.read();
			
			if(!isAcceptableStatusCode(httpURLConnection.getResponseCode())) {
				return null;
			}

			setContentEncoding(httpURLConnection.getContentEncoding());
			
		} catch(FileNotFoundException e) {
			// FileNotFoundException is logged as a likely credentials problem and leaves the
			// connection flag false, while any other IOException below marks a connection error.
			log.error("Invalid credentials? Exception: {}", e.getMessage());
			reader = null;
		} catch(IOException e) {
			log.error("Error reading stream: {}", e.getMessage());
			setConnectionError(true);
			reader = null;
		} finally {
			Authenticator.setDefault(ApplicationCredentials.getDefaultInstance());
		}
		
		return reader;
	}
	
	@Override
	protected void onPostExecute(final R runResult) {
		final AsyncResultAspect<R> result = createResultAspect();
		
		result.setResult(runResult);
		result.setTask(this);
		
		getObservable().setChanged();
		getObservable().notifyObservers(result);
	}
	
	protected abstract AsyncResultAspect<R> createResultAspect();
	
	/**
	 * Carries the task along with its result, so an observer can ask the task, for example,
	 * whether a connection error occurred.
	 */
	public static class AsyncResultAspect<R> {
		
		private R result;

		private CredentialsRelatedAsyncTask<R> task;
		
		public void setResult(R result) {
			this.result = result;
		}
		
		public R getResult() {
			return result;
		}
		
		public CredentialsRelatedAsyncTask<R> getTask() {
			return task;
		}
		
		public void setTask(CredentialsRelatedAsyncTask<R> task) {
			this.task = task;
		}
		
	}
	
}
