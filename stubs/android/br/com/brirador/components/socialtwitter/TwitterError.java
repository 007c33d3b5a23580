// Stand-in for the SocialTwitter component's br.com.brirador.components.socialtwitter.TwitterError:
// Twitter refused the request (for example HTTP 403, code 187 "Status is a duplicate.").
package br.com.brirador.components.socialtwitter;

public class TwitterError extends Exception {

    private static final long serialVersionUID = 1L;

    public TwitterError(String message, Throwable cause) {
        super(message, cause);
    }
}
