/*
 * Exposes a username, a password, and an auth header field name and value as strings.
 */
package de.welrilin.domain.credentials;

public interface CredentialsInterface {
    String getUsername();

    String getPassword();

    String getAuthHeaderField();

    String getAuthHeaderValue();
}
