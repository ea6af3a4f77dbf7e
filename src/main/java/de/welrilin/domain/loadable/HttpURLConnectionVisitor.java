/*
 * Callback for code that acts on an HTTP connection, optionally per loadable.
 */
package de.welrilin.domain.loadable;

import java.net.HttpURLConnection;

public interface HttpURLConnectionVisitor {
	
	void visit(HttpURLConnection connection);
	
	void visit(HttpURLConnection connection, Loadable loadable);
}
