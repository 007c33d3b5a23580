// Stand-in for Google Analytics v1's tracker: logs sessions, page views and events, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private volatile String mAccountId;

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Starts a session; the dispatch interval is only logged, since nothing is ever sent. */
    public void startNewSession(String accountId, int dispatchPeriodSecs, Context context) {
        mAccountId = accountId;
        Log.d(TAG, "startNewSession " + accountId + " (dispatch every " + dispatchPeriodSecs + " s; nothing is sent)");
    }

    public void startNewSession(String accountId, Context context) {
        mAccountId = accountId;
        Log.d(TAG, "startNewSession " + accountId + " (nothing is sent)");
    }

    public void stopSession() {
        Log.d(TAG, "stopSession " + mAccountId);
        mAccountId = null;
    }

    public void trackPageView(String pageUrl) {
        Log.d(TAG, "trackPageView " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "trackEvent category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }
}
