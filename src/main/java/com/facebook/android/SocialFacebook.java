package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook.DialogListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functionality for authenticating and manipulation with Facebook user
 * profile and some other features like fetching content from different
 * profiles, adding content to existing profiles, creating and inviting friends
 * to events.
 */
public class SocialFacebook {

    /**
     * Debug tag.
     */
    private static final String TAG = SocialFacebook.class.getName();

    /**
     * Identifies action on wall.
     */
    private static final int SHARE_ON_WALL = 1;

    /**
     * Identifies attending event action.
     */
    private static final int ATTEND_EVENT = 2;

    /**
     * Instance of facebook object.
     */
    private static Facebook instance = null;

    /**
     * Creates single instance of Facebook class.
     * 
     * @param apiId Facebook API identifier.
     * @return Single instance of Facebook class.
     */
    private static Facebook getInstance(String apiId) {
        // One Facebook object is shared by every SocialFacebook, so all of them share one session.
        // The first apiId wins, and later calls with another id get the existing instance.
        synchronized (SocialFacebook.class) {
            if (instance == null) {
                instance = new Facebook(apiId);
            }
        }
        return instance;
    }

    /**
     * Facebook communication interface.
     */
    private Facebook mFacebook;

    /**
     * Created per SocialFacebook, but it wraps the shared Facebook instance.
     */
    private AsyncFacebookRunner mAsync;

    /**
     * Cached by getTimeline. Once set, it is used for every later timeline request, even after the
     * user logs in.
     */
    private String mAppAccessToken;

    /**
     * Facebook application identifier. Initialized from Properties.
     */
    private String mAppId;

    /**
     * Facebook application secret key. Initialized from Properties.
     */
    private String mAppSecret;

    /**
     * User post on wall. NOTE: Not used in all actions.
     */
    private Bundle mPost;

    /**
     * Listener for communication with Facebook.
     */
    private Facebook.DialogListener mListener;

    /**
     * Facebook event identifier. NOTE: Used only in event's actions.
     */
    private String mEventId;

    /**
     * Application permissions.
     */
    private String mDefaultPermissions[] = new String[] {
            "publish_stream", "rsvp_event", "create_event", "read_friendlists", "user_events"
    };

    /**
     * Defines saved action to communicate with Facebook.
     */
    private int action = 0;

    /**
     * Used by attendToEvent and postOnFeed. It reads action, mPost and mEventId only when
     * authorization completes, so a later call made before then replaces them.
     */
    private Facebook.DialogListener mDialogListener = new Facebook.DialogListener() {

        @Override
        public void onFacebookError(FacebookError e) {
            Log.e(TAG, "Dialog Facebook Error", e);
            mListener.onFacebookError(e);
        }

        @Override
        public void onError(DialogError e) {
            Log.e(TAG, "Dialog Error", e);
            mListener.onError(e);
        }

        @Override
        public void onComplete(Bundle values) {
            // The default covers action 0, meaning nothing was saved; mListener then hears nothing
            // of the finished authorization.
            switch (action) {
                case SHARE_ON_WALL:
                    postMessage(mPost);
                    break;
                case ATTEND_EVENT:
                    attendEvent(mEventId);
                    break;
                default:
                    // Do nothing
            }
        }

        @Override
        public void onCancel() {
            mListener.onCancel();
        }

    };

    /**
     * Shared by all Graph requests of this class. It turns every outcome into calls on mListener,
     * which each public method overwrites, so only the most recent caller's listener is notified.
     */
    private RequestListener mRequestListener = new RequestListener() {

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            Log.e(TAG, "URL Error", e);
            // Request errors are wrapped as DialogError with code -1 and no URL, so listeners see
            // one error type.
            mListener.onError(new DialogError(e.getMessage(), -1, null));
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, "Network or request error", e);
            mListener.onError(new DialogError(e.getMessage(), -1, null));
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Log.e(TAG, "Requested resource is invalid or does not exist", e);
            mListener.onError(new DialogError(e.getMessage(), -1, null));
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            Log.e(TAG, "Facebook Error", e);
            mListener.onFacebookError(e);
        }

        @Override
        public void onComplete(String response, Object state) {
            Log.d(TAG, "Request completed");
            if (mListener != null) {
                Bundle bundle = new Bundle();
                // The raw response text is passed unparsed under the "data" key.
                bundle.putString("data", response);
                mListener.onComplete(bundle);
            }
        }

    };

    /**
     * Reads Facebook application credentials.
     * 
     * @param context Application context to read Facebook application
     *            credentials from Properties.
     */
    public SocialFacebook(Context context) {
        // A missing or unreadable properties file is only logged. appId and appSecret then stay
        // null, and the Facebook instance is built with a null id unless one already exists.
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open("social_facebook.properties")) {
            props.load(in);
        } catch (IOException e) {
            Log.d(TAG, "Error retrieving App information", e);
        }
        mAppId = props.getProperty("appId");
        mAppSecret = props.getProperty("appSecret");
        mFacebook = getInstance(mAppId);
        mAsync = new AsyncFacebookRunner(mFacebook);
    }

    /**
     * Will contact Facebook web server to create an event. When done, it fires
     * the listener passed on parameter.
     * 
     * @param activity Activity where dialog will be used.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     * @param parameters Map of parameters to include in the request.
     */
    public void createEvent(Activity activity, final DialogListener listener, final Bundle parameters) {
        // Set before authorizing so that request results reach this listener. Authorization errors
        // go to listener directly.
        mListener = listener;
        if (mFacebook.isSessionValid()) {
            createNewEvent(parameters);
        } else {
            // The anonymous listener keeps this call's listener and parameters, so a later call
            // cannot change which request runs after this authorization.
            mFacebook.authorize(activity, mDefaultPermissions, new DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    listener.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    createNewEvent(parameters);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void createNewEvent(Bundle parameters) {
        // Writes the token into the caller's Bundle, so parameters is changed by the call.
        parameters.putString("access_token", mFacebook.getAccessToken());
        mAsync.request("me/events", parameters, "POST", mRequestListener, null);
    }

    /**
     * Will contact Facebook web server to invite friends to an event. When done,
     * it fires the listener passed on parameter.
     * 
     * @param activity Activity where dialog will be used.
     * @param parameters Map of parameters to include in the request.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     * @param eventId The Facebook Event identifier of the event you wish invite
     *            the friends to.
     */
    public void inviteFriends(Activity activity, final Bundle parameters, final DialogListener listener,
            final String eventId) {
        mListener = listener;
        if (mFacebook.isSessionValid()) {
            invite(parameters, eventId);
        } else {
            mFacebook.authorize(activity, mDefaultPermissions, new DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    listener.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    invite(parameters, eventId);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void invite(Bundle parameters, String eventId) {
        parameters.putString("access_token", mFacebook.getAccessToken());
        // eventId becomes the Graph path prefix: "123" requests "123/invited".
        mAsync.request(eventId + "/invited", parameters, "POST", mRequestListener, null);
    }

    /**
     * Get all the friends of the authenticated user. When done, it fires the
     * listener passed on parameter.
     * 
     * @param activity Activity where dialog will be used.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     */
    public void getFriends(Activity activity, final DialogListener listener) {
        mListener = listener;
        if (mFacebook.isSessionValid()) {
            getAllFriends();
        } else {
            mFacebook.authorize(activity, mDefaultPermissions, new DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    listener.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    getAllFriends();
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void getAllFriends() {
        // A fresh Bundle each call, unlike createNewEvent and invite, which add the token to the
        // caller's Bundle.
        Bundle parameters = new Bundle();
        parameters.putString("access_token", mFacebook.getAccessToken());
        mAsync.request("me/friends", parameters, "GET", mRequestListener, null);
    }

    /**
     * List all the friends invited to an event. It uses the
     * {@link AsyncFacebookRunner} to communicate with Facebook web server.
     * 
     * @param activity Activity where dialog will be used.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     * @param eventId The Facebook Event identifier.
     */
    public void getInvited(Activity activity, final DialogListener listener, final String eventId) {
        mListener = listener;
        if (mFacebook.isSessionValid()) {
            getAllInvitedUsers(eventId);
        } else {
            mFacebook.authorize(activity, mDefaultPermissions, new DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    listener.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    getAllInvitedUsers(eventId);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void getAllInvitedUsers(String eventId) {
        Bundle parameters = new Bundle();
        parameters.putString("access_token", mFacebook.getAccessToken());
        mAsync.request(eventId + "/invited", parameters, "GET", mRequestListener, null);
    }

    /**
     * Makes the authenticated user attend an event. It uses the
     * {@link AsyncFacebookRunner} to communicate with Facebook web server.
     * 
     * @param activity Activity where dialog will be used.
     * @param eventId The Facebook Event identifier.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     */
    public void attendToEvent(Activity activity, final String eventId, final DialogListener listener) {
        mListener = listener;
        // Stored so that mDialogListener can attend after authorization finishes.
        mEventId = eventId;
        if (mFacebook.isSessionValid()) {
            attendEvent(eventId);
        } else {
            // mDialogListener reports authorization errors and cancel to mListener, and on success
            // calls attendEvent with mEventId.
            action = ATTEND_EVENT;
            mFacebook.authorize(activity, mDefaultPermissions, mDialogListener);
        }
    }

    private void attendEvent(String eventId) {
        Bundle parameters = new Bundle();
        parameters.putString("access_token", mFacebook.getAccessToken());
        mAsync.request(eventId + "/attending", parameters, "POST", mRequestListener, null);
    }

    /**
     * Will contact Facebook web server to post a feed on the authenticated
     * user's wall. When done, it fires the listener passed on parameter.
     * 
     * @param activity Activity where dialog will be used.
     * @param post Map of parameters to include in the request.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     */
    public void postOnFeed(Activity activity, final Bundle post, final DialogListener listener) {
        // Kept in a field for the deferred postMessage after authorization. postMessage adds
        // access_token to this Bundle.
        mPost = post;
        mListener = listener;
        if (mFacebook.isSessionValid()) {
            postMessage(mPost);
        } else {
            action = SHARE_ON_WALL;
            mFacebook.authorize(activity, mDefaultPermissions, mDialogListener);
        }
    }

    private void postMessage(Bundle post) {
        post.putString("access_token", mFacebook.getAccessToken());
        mAsync.request("me/feed", post, "POST", mRequestListener, null);
    }

    /**
     * Opens the Facebook feed dialog to post on the authenticated user's wall,
     * authorizing first if needed.
     * 
     * @param activity Activity where dialog will be used.
     * @param post Map of parameters to include in the dialog.
     * @param listener Listener passed to fire events when the operation
     *            completes.
     */
    public void post(final Activity activity, final Bundle post, final DialogListener listener) {
        // Unlike postOnFeed, this opens the feed dialog instead of posting directly and leaves
        // mListener untouched. The dialog reports straight to listener.
        if (mFacebook.isSessionValid()) {
            mFacebook.startDialogFeed(activity, post, listener);
        } else {
            mFacebook.authorize(activity, mDefaultPermissions, new DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    listener.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    listener.onError(e);
                }

                @Override
                public void onComplete(Bundle values) {
                    mFacebook.startDialogFeed(activity, post, listener);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    /**
     * Passes the authorization activity result on to Facebook.
     * 
     * @param requestCode The request code passed to Facebook.
     * @param resultCode The result code returned by Facebook.
     * @param data Intent containing information from Facebook.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // The Activity passed to authorize must forward its onActivityResult here so that the
        // Facebook object can finish authorization.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Get the timeline content of the specified object with {@code objectId} ID.
     * 
     * @param objectId object ID of the user, event or any other object which
     *            timeline will be retrieved, or the next page URL if
     *            {@code nextPage} is set.
     * @param listener listener to get response for async request.
     * @param nextPage if true, {@code objectId} is a next page URL that is
     *            fetched directly.
     * @param postsPerPage Count of posts per page should be fetched.
     */
    public void getTimeline(final String objectId, final RequestListener listener, final boolean nextPage,
            final int postsPerPage) {
        // Token order: the cached app token first. If a user session is valid, no token is set.
        // Otherwise an app token is fetched first and the call is retried.
        String accessToken = null;
        if (mAppAccessToken != null) {
            accessToken = mAppAccessToken;
        } else if (!mFacebook.isSessionValid()) {
            // Get App Access Token
            getAppAccessToken(new AppTokenRequestListener() {

                @Override
                public void onComplete(String appAccessToken) {
                    mAppAccessToken = appAccessToken;
                    // Retries once the token is cached. mAppAccessToken is now non-null, so this
                    // call takes the first branch and does not fetch again.
                    getTimeline(objectId, listener, nextPage, postsPerPage);
                }

                @Override
                public void onFail(Throwable thr) {
                    // Runs on the token-fetching thread, not on the caller's.
                    listener.onFacebookError(new FacebookError("Could not retrive App Access Token"), thr);
                }
            });
            return;
        }

        if (nextPage) {
            // objectId is a complete next-page URL here. It is opened as is, so postsPerPage and
            // any access token are not added. Callbacks run on this new thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String resp = Util.openUrl(objectId, "GET", null);
                        listener.onComplete(resp, null);
                    } catch (FileNotFoundException e) {
                        listener.onFileNotFoundException(e, null);
                    } catch (MalformedURLException e) {
                        listener.onMalformedURLException(e, null);
                    } catch (IOException e) {
                        listener.onIOException(e, null);
                    }
                }
            }.start();
        } else {
            Bundle parameters = new Bundle();
            // Graph "limit" caps posts per page. postsPerPage is sent as given, with no range
            // check.
            parameters.putString("limit", String.valueOf(postsPerPage));
            if (accessToken != null) {
                parameters.putString("access_token", accessToken);
            }
            // With a valid user session and no cached app token, no access_token is added here.
            mAsync.request(objectId + "/feed", parameters, listener);
        }
    }

    /**
     * Fetch app access token in asynchronous manner.
     * 
     * @param listener to return access token.
     */
    private void getAppAccessToken(final AppTokenRequestListener listener) {
        new Thread() {
            public void run() {
                String accessToken = null;
                try {
                    // Client-credentials request built from appId and appSecret. If loading the
                    // properties failed, both are formatted as "null".
                    InputStream is = new URL(
                            String
                                    .format(
                                            System.getProperty("graph.url", "https://graph.facebook.com/") + "oauth/access_token?type=client_cred&client_id=%s&client_secret=%s",
                                            mAppId, mAppSecret)).openStream();
                    String response = convertStreamToString(is);
                    // Keeps everything after the first '=', so "access_token=abc" gives "abc".
                    // With no '=', indexOf gives -1 and the whole response is returned.
                    accessToken = response.substring(response.indexOf('=') + 1);
                    // Both callbacks run on this background thread.
                    listener.onComplete(accessToken);
                } catch (MalformedURLException e) {
                    Log.d(TAG, "Error retrieving App Acess Token", e);
                    listener.onFail(e);
                } catch (IOException e) {
                    Log.d(TAG, "Error retrieving App Acess Token", e);
                    listener.onFail(e);
                }
            }
        }.start();
    }

    /**
     * Converts {@link InputStream} to {@link String}.
     * 
     * @param is InputStream.
     * @return String result.
     * @throws IOException if stream can not be read or closed.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        // A null stream yields an empty string rather than an exception.
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // Bytes are decoded as UTF-8 regardless of the platform charset.
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing the underlying stream is enough. It also runs when reading fails, and
                // the IOException then propagates.
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Parses Facebook API response and returns feeds collection.
     * 
     * @param response Facebook API response.
     * @return collection of {@link FacebookFeed}'s.
     * @throws JSONException if response parsing failed.
     * @throws FacebookError if JSON parsing failed.
     * @throws ParseException if data parsing failed.
     */
    public ArrayList<FacebookFeed> getFeedsFromResponse(String response) throws JSONException, FacebookError,
            ParseException {
        JSONObject json = Util.parseJson(response);
        // A response without a "data" array throws JSONException for the whole response.
        JSONArray feedsArray = json.getJSONArray("data");
        ArrayList<FacebookFeed> feeds = new ArrayList<FacebookFeed>();
        for (int i = 0; i < feedsArray.length(); i++) {
            try {
                // Entries lacking a required field are skipped. A ParseException from a bad
                // created_time is not caught and abandons the whole list.
                FacebookFeed feed = new FacebookFeed(feedsArray.getJSONObject(i));
                feeds.add(feed);
            } catch (JSONException e) {
                // Try next feed.
            }
        }
        return feeds;
    }

    /**
     * Parses Facebook API response and returns URL for next page to fetch the
     * next page of data.
     * 
     * @param response Facebook API response.
     * @return URL for next page to fetch the next page of data.
     * @throws JSONException if response parsing failed.
     * @throws FacebookError if JSON parsing failed.
     */
    public String getNextPageFromResponse(String response) throws JSONException, FacebookError {
        JSONObject json = Util.parseJson(response);
        // Throws JSONException when paging or paging.next is absent, so callers must treat that as
        // having no further page.
        return json.getJSONObject("paging").getString("next");
    }

    /**
     * Interface for providing to handle asynchronous access token requests
     */
    private interface AppTokenRequestListener {
        /**
         * Called on a background thread with the token text.
         */
        void onComplete(String appAccessToken);

        /**
         * Receives the MalformedURLException or IOException from the token fetch.
         */
        void onFail(Throwable thr);
    }

}
