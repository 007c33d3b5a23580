// Stand-in for the Facebook Android SDK class com.facebook.android.FacebookError: the error Graph
// reports in a response body (see Util.parseJson). Unchecked, as in the SDK.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
