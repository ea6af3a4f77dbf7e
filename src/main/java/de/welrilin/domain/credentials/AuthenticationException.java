/*
 * Unchecked exception that holds only a URI set at construction, with no message or cause passed
 * up.
 */
package de.welrilin.domain.credentials;

import java.net.URI;

public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 6689480642613310549L;
    private final URI uri;

    public AuthenticationException(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

}
