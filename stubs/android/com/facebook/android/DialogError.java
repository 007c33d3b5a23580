// Stand-in for the Facebook Android SDK class com.facebook.android.DialogError: an error of the
// sign-in or of a request. Only the message is kept; callers read nothing else.
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
