/*
 * Unchecked exception that carries JSON failures, either wrapping an org.json JSONException or
 * holding a message; each constructor logs the cause or message at error level as soon as the
 * exception is built.
 */
package de.welrilin.domain.json;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1197410654959573116L;
	protected final static Logger Logger = LoggerFactory.getLogger(JSONRuntimeException.class);

	public JSONRuntimeException(final JSONException t) {
		super(t);
		Logger.error("#json #exception: {}", t);
	}

	public JSONRuntimeException(String type) {
		super(type);
		Logger.error("#json #exception: {}", type);
	}
}
