// Stand-in for the SocialTwitter component's br.com.brirador.components.socialtwitter.SocialTwitter:
// signs in to a local account at once (no web or tweet-box dialog) and hands posting on to
// twitter4j. The consumer key/secret come from assets/social_twitter.properties
// (oauth.consumerKey, oauth.consumerSecret); the access token and the REST base come from
// twitter4j's own settings (twitter4j.properties resource, system property twitter4j.restBaseURL).
package br.com.brirador.components.socialtwitter;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class SocialTwitter {

    /** Longest text Twitter takes. */
    private static final int MAX_CHARACTERS = 140;

    private String mConsumerKey;

    private String mConsumerSecret;

    public SocialTwitter(Activity activity) {
        Properties props = new Properties();
        try {
            InputStream in = activity.getAssets().open("social_twitter.properties");
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No keys: every post then ends in onError.
        }
        mConsumerKey = props.getProperty("oauth.consumerKey");
        mConsumerSecret = props.getProperty("oauth.consumerSecret");
    }

    /** Posts text as the account's status; the same as postStatus (no tweet-box dialog). */
    public void tweet(String text, DialogListener listener) {
        postStatus(text, listener);
    }

    /**
     * Text over 140 characters: onMaxCharactersError on the caller's thread. Otherwise posts it
     * (POST statuses/update) on a background thread.
     */
    public void postStatus(final String text, DialogListener listener) {
        if (text != null && text.length() > MAX_CHARACTERS) {
            listener.onMaxCharactersError();
            return;
        }
        send(listener, new Call() {
            public Status run(Twitter twitter) throws TwitterException {
                return twitter.updateStatus(text);
            }
        });
    }

    /** Retweets the status (POST statuses/retweet/{id}) on a background thread. */
    public void retweet(final long statusId, DialogListener listener) {
        send(listener, new Call() {
            public Status run(Twitter twitter) throws TwitterException {
                return twitter.retweetStatus(statusId);
            }
        });
    }

    private interface Call {
        Status run(Twitter twitter) throws TwitterException;
    }

    /**
     * Runs the call on a new thread and reports there: onComplete with the new status's id
     * ("id") and text ("text"); onTwitterError when Twitter answered with an error (duplicate
     * status, refused token, ...); onError when there are no keys or the server could not be
     * reached.
     */
    private void send(final DialogListener listener, final Call call) {
        new Thread() {
            @Override
            public void run() {
                if (mConsumerKey == null || mConsumerSecret == null) {
                    listener.onError(new DialogError(
                            "oauth.consumerKey/oauth.consumerSecret missing from social_twitter.properties", null));
                    return;
                }
                Status status;
                try {
                    Twitter twitter = new TwitterFactory().getInstance();
                    twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
                    status = call.run(twitter);
                } catch (TwitterException e) {
                    if (e.isCausedByNetworkIssue()) {
                        listener.onError(new DialogError(e.getMessage(), e));
                    } else {
                        listener.onTwitterError(new TwitterError(e.getMessage(), e));
                    }
                    return;
                } catch (RuntimeException e) {
                    // twitter4j set-up errors, such as no access token in twitter4j.properties.
                    listener.onError(new DialogError(e.getMessage(), e));
                    return;
                }
                Bundle values = new Bundle();
                values.putLong("id", status.getId());
                values.putString("text", status.getText());
                listener.onComplete(values);
            }
        }.start();
    }

    /** Outcome of a post or retweet. */
    public static interface DialogListener {

        void onComplete(Bundle values);

        void onTwitterError(TwitterError e);

        void onError(DialogError e);

        void onCancel();

        void onMaxCharactersError();
    }
}
