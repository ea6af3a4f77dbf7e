/*
 * Fetches the credentials form HTML using the initial credentials and decodes it to a string. The
 * activity receives that string as a StringResultAspect and loads it into its WebView; a failed
 * fetch yields null.
 */
package de.welrilin.dpamobil.activities.credentials;

import de.welrilin.domain.loadable.HttpStreamReader;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronously loads the credentials form.
 */
public class LoadCredentialsFormTask extends CredentialsRelatedAsyncTask<String> {

	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	protected static final Logger log = LoggerFactory.getLogger(LoadCredentialsFormTask.class);

	@Override
	protected ApplicationCredentials getCredentials() {
		return ApplicationCredentials.getInitialCredentials();
	}

	@Override
	protected StringResultAspect createResultAspect() {
		return new StringResultAspect();
	}

	@Override
	protected String doInBackground(URL... urls) {
		// Only the first URL passed to execute is used.
		HttpStreamReader reader = readFrom(urls[0]);
		
		if(reader == null) {
			return null;
		}

		String encoding = getContentEncoding();

		String data;
		try {
			// The Content-Encoding header value is used as the charset name; with no header, the
			// bytes are decoded as UTF-8.
			if (encoding == null) {
				data = new String(reader.getByteArray(), DEFAULT_CHARSET);
			} else {
				data = new String(reader.getByteArray(), encoding);
			}

		} catch (UnsupportedEncodingException e) {
			log.info("Response provides unsupported #encoding: {}", encoding);
			// An unsupported name falls back to the platform default charset.
			data = new String(reader.getByteArray());
		}

		return data;
	}
	
	public static class StringResultAspect extends AsyncResultAspect<String> { }
}
