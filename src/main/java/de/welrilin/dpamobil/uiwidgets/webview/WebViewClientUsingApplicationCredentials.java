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
        if (realm.equals(credentials.getRealm())) {
            handler.proceed(credentials.getUsername(), credentials.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view,  handler, host, realm);
        }
    }
}
