// Stand-in for the SocialTwitter component's br.com.brirador.components.socialtwitter.DialogError:
// a failure that is not an answer from Twitter (missing keys, network, bad setup).
package br.com.brirador.components.socialtwitter;

public class DialogError extends Exception {

    private static final long serialVersionUID = 1L;

    public DialogError(String message, Throwable cause) {
        super(message, cause);
    }
}
