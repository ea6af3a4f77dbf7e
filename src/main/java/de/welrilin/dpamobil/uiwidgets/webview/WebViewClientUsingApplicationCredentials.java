/*
 * Answers HTTP authentication challenges in the WebView with the application's stored credentials,
 * but only when both realm and host match them. Any other challenge goes to the inherited
 * WebViewClient handling, which cancels it by default. Page-load notifications come from the
 * parent class.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import de.welrilin.dpamobil.credentials.ApplicationCredentials;

public class WebViewClientUsingApplicationCredentials extends WebViewClientWithObservable {

    final ApplicationCredentials credentials;

    public WebViewClientUsingApplicationCredentials(ApplicationCredentials credentials) {
        this.credentials = credentials;
    }

    public ApplicationCredentials getCredentials() {
        return credentials;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        ApplicationCredentials credentials = getCredentials();
        // Only the start URL's host gets the credentials, as for the app's own connections.
        if (realm.equals(credentials.getRealm()) && host.equals(credentials.getHost())) {
            handler.proceed(credentials.getUsername(), credentials.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view,  handler, host, realm);
        }
    }
}
