// Stand-in for the Facebook Android SDK class com.facebook.android.Facebook: signs in to a local
// session at once (a made-up local access token, no web dialog); Graph requests go over HTTP to
// the graph.url setting (see AsyncFacebookRunner and Util).
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    /** Graph base used when the system property graph.url is not set. */
    static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";

    /**
     * The Graph base: the system property graph.url (read on every call, so a run can point it
     * at a local server), default https://graph.facebook.com/. Always ends with "/".
     */
    static String graphBaseUrl() {
        String url = System.getProperty("graph.url", DEFAULT_GRAPH_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    private final String mAppId;

    private String mAccessToken;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException(
                    "You must specify your application ID when instantiating a Facebook object");
        }
        mAppId = appId;
    }

    /** True once authorize has signed in; the local session does not expire. */
    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Signs in to the local session at once, without any dialog, and calls
     * listener.onComplete on the caller's thread with the values of the login redirect
     * (access_token, expires_in "0" = never).
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAccessToken = "local-" + mAppId + "-" + UUID.randomUUID();
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", "0");
        listener.onComplete(values);
    }

    /** Nothing to hand on: the local sign-in never starts another activity. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The feed dialog without its dialog: posts the parameters to Graph me/feed on a background
     * thread. Success calls onComplete with post_id; a Graph error in the body calls
     * onFacebookError; a failed request calls onError.
     */
    public void startDialogFeed(Activity activity, Bundle parameters, final DialogListener listener) {
        new AsyncFacebookRunner(this).request("me/feed", parameters, "POST",
                new AsyncFacebookRunner.RequestListener() {

                    @Override
                    public void onComplete(String response, Object state) {
                        try {
                            JSONObject json = Util.parseJson(response);
                            Bundle values = new Bundle();
                            values.putString("post_id", json.optString("id"));
                            listener.onComplete(values);
                        } catch (JSONException e) {
                            listener.onFacebookError(new FacebookError(e.getMessage()));
                        } catch (FacebookError e) {
                            listener.onFacebookError(e);
                        }
                    }

                    @Override
                    public void onIOException(IOException e, Object state) {
                        listener.onError(new DialogError(e.getMessage(), -1, null));
                    }

                    @Override
                    public void onFileNotFoundException(FileNotFoundException e, Object state) {
                        listener.onError(new DialogError(e.getMessage(), -1, null));
                    }

                    @Override
                    public void onMalformedURLException(MalformedURLException e, Object state) {
                        listener.onError(new DialogError(e.getMessage(), -1, null));
                    }

                    @Override
                    public void onFacebookError(FacebookError e, Object state) {
                        listener.onFacebookError(e);
                    }
                }, null);
    }

    /** Outcome of authorize or of a dialog. */
    public static interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
