package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's answer to a newsletter subscription request: the error, if it failed.
 */
public class NewsletterSubscriptionResponse {
    public String error;
}
