/*
 * Counts live activities so that one analytics tracker session spans them: the increment from zero
 * starts a session and the decrement back to zero stops it. Two activities give a count of 2; when
 * one finishes the count drops to 1 and the session goes on. getInstance(Context) creates the
 * single instance, and getInstance() returns it afterwards but yields null before that first call.
 */
package com.ixtaren.android.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalyticsSessionManager {
    
    private static final String APIKEY = "UA-XXXXXXXX-X";
    private static final int DISPATCH_INTERVAL_SECS = 10;
    
    protected String mApiKey;
    protected Integer mDispatchIntervalSecs;
    protected int mActivityCount = 0;
    protected GoogleAnalyticsTracker mTracker;
    protected Context mContext;
    
    protected static GoogleAnalyticsSessionManager mInstance;
    
    protected GoogleAnalyticsSessionManager(String apiKey, Context context) {
        this.mApiKey = apiKey;
        // Keeps the application context, so an activity passed in is not held.
        this.mContext = context.getApplicationContext();
        this.mTracker = GoogleAnalyticsTracker.getInstance();
    }
    
    protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs, Context context) {
        this(apiKey, context);
        this.mDispatchIntervalSecs = dispatchIntervalSecs;
    }
    
    public void incrementActivityCount() {
        if (mActivityCount == 0) {
            // Null when the two-argument constructor was used; the session then starts without a
            // dispatch interval.
            if (mDispatchIntervalSecs == null) {
                mTracker.startNewSession(mApiKey, mContext);
            } else {
                mTracker.startNewSession(mApiKey, mDispatchIntervalSecs, mContext);
            }
        }
        mActivityCount++;
    }

    public void decrementActivityCount() {
        // Clamped at zero, so an extra decrement cannot make the count negative, but it does stop
        // the session again.
        mActivityCount = Math.max(mActivityCount - 1, 0);
        if (mActivityCount == 0) {
            GoogleAnalyticsTracker.getInstance().stopSession();
        }
    }
    
    public static GoogleAnalyticsSessionManager getInstance(Context context){
        // Locking the class object makes concurrent first calls create just one instance.
        synchronized (GoogleAnalyticsSessionManager.class) {
            if (mInstance == null) {
                mInstance = new GoogleAnalyticsSessionManager(APIKEY, DISPATCH_INTERVAL_SECS, context);
            }
        }
        return mInstance;
    }
    
    public static GoogleAnalyticsSessionManager getInstance(){
        return mInstance;
    }
}
