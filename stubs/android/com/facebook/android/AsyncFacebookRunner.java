// Stand-in for the Facebook Android SDK class com.facebook.android.AsyncFacebookRunner: runs a
// Graph request over HTTP (Util.openUrl) against the graph.url setting on a new background thread
// and hands the raw response body to the RequestListener, as the old SDK did.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /** GET request with no state. */
    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    /**
     * Requests graph base + graphPath with the parameters plus format=json and, when the
     * parameters have none and the session is valid, the session's access_token. The body,
     * including a Graph error body, goes to listener.onComplete unparsed.
     */
    public void request(final String graphPath, Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        final Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        params.putString("format", "json");
        if (!params.containsKey("access_token") && mFacebook.isSessionValid()) {
            params.putString("access_token", mFacebook.getAccessToken());
        }
        final String url = Facebook.graphBaseUrl() + graphPath;
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = Util.openUrl(url, httpMethod, params);
                    listener.onComplete(response, state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    /** Outcome of a request; every method is called on the request's background thread. */
    public static interface RequestListener {

        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
